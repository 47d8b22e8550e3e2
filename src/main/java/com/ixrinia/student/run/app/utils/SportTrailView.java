package com.ixrinia.student.run.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Placeholder view for the run-track layout (id stv); it draws nothing itself. */
public class SportTrailView extends View {

    public SportTrailView(Context context) {
        super(context);
    }

    public SportTrailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
