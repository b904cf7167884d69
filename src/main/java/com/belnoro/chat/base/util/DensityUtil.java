package com.belnoro.chat.base.util;

import android.content.Context;

public class DensityUtil {

    /**
     * Density-independent pixels in pixels of this screen, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest. For example, 3 dp at density 1.5 is 4.5 +
        // 0.5 = 5.0, which gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
