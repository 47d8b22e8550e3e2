package com.ixrinia.student.v2.ui.service

import android.media.MediaPlayer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.ixrinia.student.App
import com.ixrinia.student.R
import com.orhanobut.logger.Logger

class SilentMusicObserver : LifecycleObserver {

    private var mediaPlayer: MediaPlayer? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun createMusic() {
        // Looping, so the silent track never ends on its own.
        mediaPlayer = MediaPlayer.create(App.getAppContext(), R.raw.slient).apply {
            isLooping = true
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun startPlayMusic() {
        Logger.d("开启后台播放无声音乐")
        mediaPlayer?.start()
    }

    /**
     * Only ON_DESTROY stops playback and releases the player; ON_STOP is not handled, so the track
     * keeps playing while the owner is in the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun stopPlayMusic() {
        Logger.d("关闭后台播放无声音乐")
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
