package com.ixrinia.student.databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.ixrinia.base.v2.base.ViewBinding;

/** Binding of layout_v2_title (the v2 screens' included title bar). */
public class LayoutV2TitleBinding implements ViewBinding {
    public final Toolbar toolbar;

    private LayoutV2TitleBinding(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /** view: the included layout's root, the toolbar (an include's id replaces the toolbar's own). */
    public static LayoutV2TitleBinding bind(View view) {
        return new LayoutV2TitleBinding((Toolbar) view);
    }

    @Override
    public View getRoot() {
        return toolbar;
    }
}
