package com.brirera.acsqzc.service;

import static com.brirera.acsqzc.service.Overlays.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brirera.acsqzc.model.AccessiblityModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenTaoBaoServiceTest {

    @Test
    public void showsItsSmallWindowThenOpensTheProductAndRemovesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AccessiblityModel model = Overlays.model("{data:{packageName:'com.taobao.taobao',"
                + "spop_link:'https://item.example/1/1002',spop_deeplink:'taobao://item.taobao.com/item.htm?id=1002'}}",
                AccessiblityModel.class);
        ServiceController<OpenTaoBaoService> controller = Robolectric.buildService(OpenTaoBaoService.class,
                new Intent(app, OpenTaoBaoService.class).putExtra("model", model)).create();
        assertTrue(shown(OpenTaoBaoService.seedingView));
        Overlays.png(OpenTaoBaoService.seedingView, "open-taobao");

        controller.startCommand(0, 1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://item.example/1/1002"), opened.getData());
        assertFalse(shown(OpenTaoBaoService.seedingView));
        assertEquals(1, app.getSharedPreferences("events", Context.MODE_PRIVATE).getInt("click_coupon_notif", 0));
    }

    @Test
    public void withoutAModelTheWindowStaysAndNothingOpens() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(OpenTaoBaoService.class, new Intent(app, OpenTaoBaoService.class)).create().startCommand(0, 1);
        assertTrue(shown(OpenTaoBaoService.seedingView));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
