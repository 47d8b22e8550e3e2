package com.ixrinia.base.v2.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A card of one sport type's records; its tag is the sport type (an integer string). */
public class SportCardView extends LinearLayout {

    public SportCardView(Context context) {
        super(context);
    }

    public SportCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
