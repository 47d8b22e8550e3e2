package com.brirera.acsqzc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgreementPagesTest {

    @Test
    public void pagesInsideTheHostAppShowTheirTextsWithDarkIcons() {
        assertPage(ServiceActivity.class, "服务协议", "合作应用");
        assertPage(SeedingIntimityActivity.class, "隐私政策", "合作应用");
    }

    @Test
    public void independentAppPreferenceChoosesTheOtherLayouts() {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("independent_app", true).commit();

        assertPage(ServiceActivity.class, "服务协议", "独立运营");
        assertPage(SeedingIntimityActivity.class, "隐私政策", "独立运营");
    }

    private static void assertPage(Class<? extends Activity> page, String title, String body) {
        Activity activity = Robolectric.buildActivity(page).setup().get();
        String texts = texts(activity.findViewById(android.R.id.content));

        assertTrue(texts, texts.contains(title) && texts.contains(body));
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
