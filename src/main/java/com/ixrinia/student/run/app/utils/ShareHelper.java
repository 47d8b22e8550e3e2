package com.ixrinia.student.run.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixrinia.student.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Shares a picture (a run screenshot) through the system share sheet. */
public class ShareHelper {

    private final Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Saves the bitmap as share/share.png in the external cache, which other apps can read, and
     * offers it to them. Without a bitmap, or if it cannot be saved, the app name is shared as text.
     */
    public void share(Bitmap bitmap) {
        Intent send = new Intent(Intent.ACTION_SEND);
        File file = bitmap == null ? null : save(bitmap);
        if (file != null) {
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        } else {
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
        }
        activity.startActivity(Intent.createChooser(send, "分享"));
    }

    private File save(Bitmap bitmap) {
        File cache = activity.getExternalCacheDir();
        File dir = new File(cache != null ? cache : activity.getCacheDir(), "share");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, "share.png");
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }
}
