/*
 * Wraps one AdMob interstitial ad built from a Context, with a listener that only logs each
 * lifecycle event through Logger. Callers start a load with request(), poll isLoaded(), then call
 * show(). show() forwards straight to the ad without checking isLoaded(), so that check is left to
 * the caller.
 */
package kr.co.galbenix.converter.utils;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.orhanobut.logger.Logger;

public class AdInterstitialUtils {
    public static final String ID_ADMOB_INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    public static final String TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";

    //Interstitial
    public InterstitialAd m_interstitial_ad;

    public AdInterstitialUtils(Context c){
        //Interstitial
        m_interstitial_ad = new InterstitialAd(c);
        // The unit id is set once here, before any loadAd call in request() can use it.
        m_interstitial_ad.setAdUnitId(ID_ADMOB_INTERSTITIAL);
        m_interstitial_ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Logger.d("[ADMOB][INTERSTITIAL][onAdClosed]");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String sError;
                // The switch has only a default branch, so every error code gives the same
                // message; code 3, for example, logs the prefix followed by 3.
                switch (errorCode)
                {
                    default:
                        sError = "[ADMOB][INTERSTITIAL][onAdFailedToLoad] " + errorCode;
                        break;
                }
                Logger.d(sError);
            }

            @Override
            public void onAdLeftApplication() {
                Logger.d("[ADMOB][INTERSTITIAL][onAdLeftApplication]");
            }

            @Override
            public void onAdLoaded() {
                Logger.d("[ADMOB][INTERSTITIAL][onAdLoaded]");
            }

            @Override
            public void onAdOpened() {
                Logger.d("[ADMOB][INTERSTITIAL][onAdOpened]");
            }
        });
    }

    public boolean isLoaded(){
        // A null ad counts as not loaded, so callers get false rather than an exception.
        return m_interstitial_ad != null ? m_interstitial_ad.isLoaded() : false;
    }

    public void request(){
        if(m_interstitial_ad != null){
            // Each call builds a new default request, so calling request() again starts a fresh
            // load on the same ad object.
            AdRequest adRequest = new AdRequest.Builder().build();
            m_interstitial_ad.loadAd(adRequest);
        }
    }

    public void show(){
        if(m_interstitial_ad != null){
            m_interstitial_ad.show();
        }
    }


}
