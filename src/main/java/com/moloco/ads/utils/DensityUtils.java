package com.moloco.ads.utils;

import android.content.Context;

public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * Converts dp to px at the display's density, e.g. 320 dp at density 2 is 640 px.
     */
    public static int toPixels(final int dp, final Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
