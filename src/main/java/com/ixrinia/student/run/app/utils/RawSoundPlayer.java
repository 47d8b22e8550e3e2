package com.ixrinia.student.run.app.utils;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.annotation.RawRes;

/** Plays a sound of res/raw once, releasing the player when it ends. */
public final class RawSoundPlayer {

    private RawSoundPlayer() {
    }

    public static void play(Context context, @RawRes int rawId) {
        MediaPlayer player = MediaPlayer.create(context, rawId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
