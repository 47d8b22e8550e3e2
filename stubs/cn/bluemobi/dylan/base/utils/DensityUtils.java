// Stands in for the outside cn.bluemobi.dylan library's DensityUtils (dp-to-px helper).
package cn.bluemobi.dylan.base.utils;

import android.content.Context;

public final class DensityUtils {
    private DensityUtils() {
    }

    /** Converts dp to px, rounded to the nearest pixel. */
    public static int dp2px(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
