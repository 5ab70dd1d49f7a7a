// Stand-in for play-services-ads (not served by any registry here): every load answers no fill; see README, "Stand-ins".
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /**
     * Always 50dp tall here; the real smart banner picks 32, 50 or 90dp from the screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
