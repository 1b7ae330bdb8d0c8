// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.utils.Utils,
// written from the project's calls: init(Context) and convertDpToPixel(float).
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public abstract class Utils {

    private static DisplayMetrics mMetrics;

    /** Keeps the display metrics of the given context for the dp conversions. */
    public static void init(Context context) {
        mMetrics = context.getResources().getDisplayMetrics();
    }

    /** dp times the display density; before init the system metrics are used. */
    public static float convertDpToPixel(float dp) {
        // Before init, the library returns dp unchanged instead.
        DisplayMetrics metrics = mMetrics != null ? mMetrics : Resources.getSystem().getDisplayMetrics();
        return dp * metrics.density;
    }
}
