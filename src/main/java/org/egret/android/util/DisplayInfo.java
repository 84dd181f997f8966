/*
 * Reads a context's display metrics. densityDpi gives dots per inch, and density gives the scale
 * factor relative to the 160 dpi baseline.
 */
package org.egret.android.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayInfo {

    public static int dpi(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    public static float density(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }
}
