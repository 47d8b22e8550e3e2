/*
 * Covers three small services, each started with its intent extras. The notification service posts
 * a custom-view notification whose tap opens the model's deeplink. The product opener shows a
 * small window as soon as it is created, then opens the product link and removes the window on
 * each start that has a model. The daily reminder card closes on a timer, on a swipe, or on a tap
 * that opens the strategy page.
 */
package com.brirera.acsqzc.service;

import static com.brirera.acsqzc.service.Overlays.advance;
import static com.brirera.acsqzc.service.Overlays.opened;
import static com.brirera.acsqzc.service.Overlays.shown;
import static com.brirera.acsqzc.service.Overlays.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.AccessiblityModel;
import com.brirera.acsqzc.model.InformationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import util.PreferenceHelper;

/** The notification, the product opener and the daily strategy reminder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallServicesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationShowsTheMessageAndOpensItsDeeplink() throws Exception {
        // The deeplink here is expected to become the data of the notification's content intent.
        InformationModel model = Overlays.model("{des_title:'今日好券',des_content:'保温杯领券立减20元',"
                + "deeplink:'taobao://item.taobao.com/item.htm?id=1002'}", InformationModel.class);
        Robolectric.buildService(NotifitionService.class,
                new Intent(app, NotifitionService.class).putExtra("model", model)).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel with id channelId1 must exist with the asserted name, and the notification is
        // posted with id 291.
        assertEquals("lisi_notify", manager.getNotificationChannel("channelId1").getName());
        Notification notification = shadowOf(manager).getNotification(291);
        // The RemoteViews are inflated here so their texts can be read and the layout saved as a
        // picture.
        View content = notification.contentView.apply(app, null);
        assertEquals("今日好券", text(content, R.id.tv_title));
        assertEquals("保温杯领券立减20元", text(content, R.id.tv_description));
        Overlays.png(content, "notification");
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("taobao://item.taobao.com/item.htm?id=1002", opens.getDataString());
        // The tap intent also carries the BROWSABLE category.
        assertTrue(opens.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void openerShowsItsSmallWindowOpensTheProductAndRemovesIt() throws Exception {
        AccessiblityModel model = Overlays.model("{data:{packageName:'com.taobao.taobao',spop_link:'https://item.example/1/1002',"
                + "spop_deeplink:'taobao://item.taobao.com/item.htm?id=1002'}}", AccessiblityModel.class);
        // Only create() runs here, yet the window is expected to be shown already, before any
        // start command.
        ServiceController<OpenTaoBaoService> opener = Robolectric.buildService(OpenTaoBaoService.class,
                new Intent(app, OpenTaoBaoService.class).putExtra("model", model)).create();
        assertTrue(shown(OpenTaoBaoService.seedingView));
        Overlays.png(OpenTaoBaoService.seedingView, "open-taobao");
        // Each start with the model opens spop_link and removes the window. The first one also
        // counts click_coupon_notif.
        opener.startCommand(0, 1);
        assertTrue(opened().contains("https://item.example/1/1002"));
        assertFalse(shown(OpenTaoBaoService.seedingView));
        assertEquals(1, app.getSharedPreferences("events", Context.MODE_PRIVATE).getInt("click_coupon_notif", 0));
        opener.startCommand(0, 2); // started again: the product opens again
        assertTrue(opened().contains("https://item.example/1/1002"));
        // A null intent, as on a restart by the system, is only expected not to throw.
        opener.get().onStartCommand(null, 0, 3); // restarted by the system

        // Without a model nothing opens and the window stays.
        Robolectric.buildService(OpenTaoBaoService.class, new Intent(app, OpenTaoBaoService.class)).create().startCommand(0, 1);
        assertTrue(shown(OpenTaoBaoService.seedingView));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the reminder with the day's strategy text, its page and its title. */
    private View remind() {
        // The width is stored first, because the reminder's swipe distances are judged against it.
        PreferenceHelper.getInstance().putInt("screenWidth", 1080);
        Robolectric.buildService(StrategyRemindService.class, new Intent(app, StrategyRemindService.class)
                .putExtra("data", "今天的好物清单已更新，快来看看").putExtra("method", "http://localhost:1/strategy/today")
                .putExtra("title", "每日种草")).create().startCommand(0, 1);
        // remindView is static, so each new reminder replaces the view this returns.
        return StrategyRemindService.remindView;
    }

    @Test
    public void reminderClosesAfterFifteenSecondsOrSwipedAwayAndATapOpensTheStrategy() throws Exception {
        View card = remind();
        assertEquals("每日种草", text(card, R.id.title));
        assertEquals("今天的好物清单已更新，快来看看", text(card, R.id.tv_content));
        Overlays.png(card, "strategy-remind");
        // The card is still shown at 14 s and gone at 15 s.
        advance(14000);
        assertTrue(shown(card));
        advance(1000);
        assertFalse(shown(card));

        // An upward drag of 150 px and a rightward drag of 400 px both close the card. A 200 px
        // drag leaves it, and it closes four seconds later.
        swipe(card = remind(), 0, -150);
        assertFalse(shown(card));
        swipe(card = remind(), 400, 0);
        assertFalse(shown(card));
        swipe(card = remind(), 200, 0);
        assertTrue(shown(card));
        advance(4000);
        assertFalse(shown(card));

        // A second reminder removes the first card. A 3 px move on it is a tap that closes it.
        View earlier = remind(); // a second card while the first shows replaces it
        swipe(card = remind(), 3, 0);
        assertFalse(shown(earlier));
        assertFalse(shown(card));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.brirera.acsqzc.activity.AczkWebViewActivity", page.getComponent().getClassName());
        // The web page gets the "method" extra as its URL and the title extra with "攻略" appended.
        assertEquals("http://localhost:1/strategy/today", page.getStringExtra("url"));
        assertEquals("每日种草攻略", page.getStringExtra("title"));
    }
}
