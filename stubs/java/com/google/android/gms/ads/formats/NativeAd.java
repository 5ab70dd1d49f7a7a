// Stand-in for play-services-ads (not served by any registry here): every load answers no fill; see README, "Stand-ins".
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
