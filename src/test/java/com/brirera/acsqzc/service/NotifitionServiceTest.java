package com.brirera.acsqzc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.InformationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotifitionServiceTest {

    @Test
    public void postsTheMessageThatOpensItsDeeplink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        InformationModel model = Overlays.model("{des_title:'今日好券',des_content:'保温杯领券立减20元',"
                + "deeplink:'taobao://item.taobao.com/item.htm?id=1002'}", InformationModel.class);
        Robolectric.buildService(NotifitionService.class,
                new Intent(app, NotifitionService.class).putExtra("model", model)).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("lisi_notify", manager.getNotificationChannel("channelId1").getName());
        Notification notification = shadowOf(manager).getNotification(291);
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        View content = notification.contentView.apply(app, null);
        assertEquals("今日好券", ((TextView) content.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("保温杯领券立减20元", ((TextView) content.findViewById(R.id.tv_description)).getText().toString());
        Overlays.png(content, "notification");

        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("taobao://item.taobao.com/item.htm?id=1002"), opens.getData());
        assertTrue(opens.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
