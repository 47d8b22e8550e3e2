// Stands in for the outside cn.bluemobi.dylan library's class u (obfuscated dp-to-px helper).
package cn.bluemobi.dylan.base.utils;

import android.content.Context;

public final class u {
    private u() {
    }

    /** Converts dp to px, rounded to the nearest pixel. */
    public static int a(int dp, Context context) {
        return DensityUtils.dp2px(dp, context);
    }
}
