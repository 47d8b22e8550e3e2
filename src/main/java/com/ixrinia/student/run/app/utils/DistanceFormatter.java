package com.ixrinia.student.run.app.utils;

import java.util.Locale;

/** A distance in metres as kilometres with two decimals. */
public final class DistanceFormatter {

    private DistanceFormatter() {
    }

    public static String format(double metres) {
        return String.format(Locale.US, "%.2f", metres / 1000);
    }
}
