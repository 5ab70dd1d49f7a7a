// Stand-in for play-services-ads (not served by any registry here): every load answers no fill; see README, "Stand-ins".
package com.google.android.gms.ads.formats;

/**
 * A native ad's assets. The stand-in never delivers one.
 */
public abstract class UnifiedNativeAd extends NativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract String getPrice();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();

    public abstract void destroy();
}
