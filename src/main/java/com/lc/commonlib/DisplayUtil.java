/*
 * Converts dp to pixels by display density; adding 0.5 before truncating rounds, so 90 dp at
 * density 2.75 gives 248.
 */
package com.lc.commonlib;

import android.content.Context;

public class DisplayUtil {

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, int dip) {
        return dp2px(context, dip);
    }
}
