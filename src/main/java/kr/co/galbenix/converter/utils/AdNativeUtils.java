/*
 * Starts one AdLoader batch for up to ad_count unified native ads as soon as it is constructed,
 * and collects each returned ad in m_nativead_list. Both the per-ad callback and the failure
 * callback check isLoading(), so the listener receives the whole list once, after the last
 * response of the batch, whether that response succeeded or failed. Delivery happens only inside
 * those callbacks, so setListener must be called before the batch ends or the result is never
 * passed on. destroy() releases every collected ad.
 */
package kr.co.galbenix.converter.utils;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

public class AdNativeUtils {
    public static final String ID_ADMOB_NATIVE = "YOUR_ADMOB_NATIVE_UNIT_ID";

    public static final String TEST_NATIVE = "ca-app-pub-3940256099942544/2247696110";
    public static final String TEST_NATIVE_VIDEO = "ca-app-pub-3940256099942544/1044960115";

    //Native
    public AdLoader m_ad_loader;
    public ArrayList<UnifiedNativeAd> m_nativead_list = new ArrayList<>();
    public IAdNativeObjectListener m_listener;

    public AdNativeUtils(Context context, final int ad_count){
        m_ad_loader = new AdLoader.Builder(context, ID_ADMOB_NATIVE)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // The same list instance is kept and later handed to the listener, not a
                        // copy.
                        m_nativead_list.add(unifiedNativeAd);
                        // isLoading() stays true while ads in the batch are pending; with ad_count
                        // 3 and three successes, the first two callbacks skip and the third
                        // delivers a list of 3.
                        if (!m_ad_loader.isLoading() && m_listener != null) {
                            m_listener.onResponseObjects(m_nativead_list);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.e("[onAdFailedToLoad] " + errorCode);


                        // A failure ending the batch still delivers whatever loaded before it,
                        // which may be an empty list.
                        if (!m_ad_loader.isLoading() && m_listener != null) {
                            m_listener.onResponseObjects(m_nativead_list);
                        }
                    }
                })
                .build();

        // The count argument asks for several ads in one batch, and loading begins here, inside
        // the constructor.
        m_ad_loader.loadAds(new AdRequest.Builder().build(), ad_count);
    }

    public void destroy(){
        // The ads are destroyed but stay in the list.
        if(m_nativead_list != null && m_nativead_list.size() > 0){
            for(UnifiedNativeAd ad : m_nativead_list){
                ad.destroy();
            }
        }
    }

    public void setListener(IAdNativeObjectListener listener){
        m_listener = listener;
    }

    public interface IAdNativeObjectListener{
        void onResponseObjects(ArrayList<UnifiedNativeAd> adObjects);
    }

}
