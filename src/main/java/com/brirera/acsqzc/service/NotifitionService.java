/*
 * Posts one notification built from the InformationModel in the start intent. Each start gets the
 * notification manager, creates the channel on Android O and later, then builds and posts under
 * the fixed notificationId, so a new start replaces the notification shown before. Below O,
 * placeholder title and text are used and the model is ignored. From O on, a custom view shows the
 * model's title and description, and tapping opens its deeplink.
 */
package com.brirera.acsqzc.service;

import util.AppLog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.InformationModel;

/*通知栏消息*/
public class NotifitionService extends Service {
    /**
     * Because the id is fixed, each post replaces the previous notification instead of adding
     * another.
     */
    public static final int notificationId = 291;
    /**
     * Set in onStartCommand before createChannel and buildNotification, which both use it.
     */
    public NotificationManager notificationManager;
    /**
     * Shared by the channel and the builders; on O and later a notification shows only if its
     * channel id matches a created channel.
     */
    public String channelId = "channelId1";
    public static final String logTag = "wxx";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "MyService: onCreate()");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(logTag, "MyService: onStartCommand()");
        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            createChannel();
            // A missing extra or a null intent leads to an exception, from O on when the model's
            // getters are called; it is logged by the catch.
            InformationModel notify_content = (InformationModel) intent.getSerializableExtra("model");
            buildNotification(notify_content);
        } catch (Exception e) {
            AppLog.info(logTag, "Exception =" + e.getMessage());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Notification buildNotification(InformationModel notify_content) {
        Notification notification = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(NotifitionService.this, channelId);
            builder.setContentTitle("This is content title");
            builder.setContentText("This is content text");
            builder.setSmallIcon(R.mipmap.lucenc_icon);
            notification = builder.build();
        } else {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notify_one);
            remoteViews.setTextViewText(R.id.tv_title, notify_content.getDes_title());
            remoteViews.setTextViewText(R.id.tv_description, notify_content.getDes_content());
            // The deeplink opens as a browsable ACTION_VIEW link. NEW_TASK is added because the
            // launch does not come from an activity.
            Intent notify_intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(notify_content.getDeeplink()));
            notify_intent.addCategory(Intent.CATEGORY_BROWSABLE);
            notify_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent intent = PendingIntent.getActivity(this, 0, notify_intent, 0);
            // The same pending intent serves as tap action and full-screen intent. Auto-cancel
            // removes the notification on tap, while FLAG_NO_CLEAR below keeps it through
            // clear-all.
            Notification.Builder builder = new Notification.Builder(NotifitionService.this, channelId);
            builder.setCategory(Notification.CATEGORY_MESSAGE)//设置通知栏类别
                    .setSmallIcon(R.mipmap.lucenc_icon)//设置通知栏小图标
                    .setContent(remoteViews)
                    .setCustomContentView(remoteViews)
                    .setContentIntent(intent)
                    .setFullScreenIntent(intent, true)
                    .setAutoCancel(true);
            notification = builder.build();
        }
        //Notification.FLAG_NO_CLEAR: 清除全部通知时不会被清除
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId, notification);
        return notification;
    }

    /**
     * Channels exist only from Android O on. Creating a channel whose id already exists keeps its
     * importance, so calling this on every start is harmless.
     */
    public void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "lisi_notify", importance);
            notificationChannel.setDescription("lisi的通知渠道");
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
