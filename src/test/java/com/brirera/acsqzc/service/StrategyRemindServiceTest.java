package com.brirera.acsqzc.service;

import static com.brirera.acsqzc.service.Overlays.advance;
import static com.brirera.acsqzc.service.Overlays.shown;
import static com.brirera.acsqzc.service.Overlays.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.activity.AczkWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrategyRemindServiceTest {

    /** Starts the reminder as it is sent: the day's strategy text, its page and its title. */
    private static View start() {
        PreferenceHelper.getInstance().putInt("screenWidth", 1080);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StrategyRemindService.class)
                .putExtra("data", "今天的好物清单已更新，快来看看").putExtra("method", "http://localhost:1/strategy/today")
                .putExtra("title", "每日种草");
        Robolectric.buildService(StrategyRemindService.class, intent).create().startCommand(0, 1);
        return StrategyRemindService.remindView;
    }

    private static View swipe(View card, float dx, float dy) {
        touch(card, MotionEvent.ACTION_DOWN, 100, 100);
        touch(card, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(card, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
        return card;
    }

    @Test
    public void reminderCardClosesAfterFifteenSecondsOrWhenSwipedAway() throws Exception {
        View card = start();
        assertEquals("每日种草", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals("今天的好物清单已更新，快来看看", ((TextView) card.findViewById(R.id.tv_content)).getText().toString());
        Overlays.png(card, "strategy-remind");
        advance(14000);
        assertTrue(shown(card));
        advance(1000);
        assertFalse(shown(card));

        assertFalse(shown(swipe(start(), 0, -150)));
        assertFalse(shown(swipe(start(), 400, 0)));
        View snappedBack = swipe(start(), 200, 0);
        assertTrue(shown(snappedBack));
        advance(4000);
        assertFalse(shown(snappedBack));
    }

    @Test
    public void tapOpensTheStrategyPage() {
        View card = swipe(start(), 3, 0);
        assertFalse(shown(card));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AczkWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:1/strategy/today", page.getStringExtra("url"));
        assertEquals("每日种草攻略", page.getStringExtra("title"));
    }
}
