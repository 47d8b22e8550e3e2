package com.brirera.acsqzc.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    @Test
    public void listsFiftyRowsFromZero() {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.recyclerView.getChildAt(0);

        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals("0", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
