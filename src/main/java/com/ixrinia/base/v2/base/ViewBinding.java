package com.ixrinia.base.v2.base;

import android.view.View;

/**
 * What a hand-written binding class in com.ixrinia.student.databinding offers (there is no
 * data-binding compiler in this build): a static inflate(LayoutInflater) (item bindings:
 * inflate(LayoutInflater, ViewGroup, boolean)) that inflates its layout, public final fields for the
 * views the code uses, getters and setters for the layout's variables, and the layout's bindings
 * (texts of map variables, click handlers) done in plain code in those setters.
 */
public interface ViewBinding {
    View getRoot();
}
