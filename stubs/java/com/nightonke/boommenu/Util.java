// Stand-in for the boom menu library (not served by any registry here): see README, "Stand-ins".
package com.nightonke.boommenu;

import android.content.res.Resources;

public class Util {

    /**
     * dp to whole pixels with the display density.
     */
    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
