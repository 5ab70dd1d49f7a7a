/*
 * Creates a smart banner AdView and loads it at once, inserting it into a caller-supplied
 * RelativeLayout placeholder only after an ad loads. On a load, the placeholder takes the banner's
 * pixel height and its children are replaced by the banner, centred horizontally. On a failure,
 * the height goes back to WRAP_CONTENT. pause, resume and destroy forward to the AdView for the
 * host's lifecycle, while hide and show switch the placeholder's visibility. After destroy both
 * fields are null, so every other method does nothing.
 */
package kr.co.galbenix.converter.utils;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.orhanobut.logger.Logger;

public class AdUtils {

    public static final String TEST_REWARDED_VIDEO = "ca-app-pub-3940256099942544/5224354917";
    public static final String TEST_INTERSTITIAL_VIDEO = "ca-app-pub-3940256099942544/8691691433";

    public static final String ID_ADMOB_BANNER = "YOUR_ADMOB_BANNER_UNIT_ID";

    public static final String TEST_BANNER = "ca-app-pub-3940256099942544/6300978111";

    public static final String TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";

    public static final String TEST_NATIVE = "ca-app-pub-3940256099942544/2247696110";
    public static final String TEST_NATIVE_VIDEO = "ca-app-pub-3940256099942544/1044960115";

    public RelativeLayout.LayoutParams m_admob_params;
    //Banner
    public AdView m_admob;
    public RelativeLayout m_adview;

    public AdUtils(Context c, final RelativeLayout banner_placeholder){
        //Banner
        m_adview = banner_placeholder;

        // On a newly built instance the field is still null, so this branch always runs.
        if(m_admob == null){
            m_admob = new AdView(c);
            m_admob.setAdUnitId(ID_ADMOB_BANNER);
            // A smart banner's height depends on the screen, so onAdLoaded reads the actual height
            // from getAdSize() instead of using a fixed value.
            m_admob.setAdSize(AdSize.SMART_BANNER);

            // WRAP_CONTENT for both width and height. The banner is centred horizontally in the
            // placeholder.
            m_admob_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            m_admob_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            m_admob.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    String sError;
                    // With only a default branch, every error code yields the same message
                    // followed by the code.
                    switch (errorCode)
                    {
                        default:
                            sError = "[ADMOB][onAdFailedToLoad] " + errorCode;
                            break;
                    }
                    Logger.d(sError);

                    // Puts the placeholder height back to WRAP_CONTENT, so it stops reserving
                    // the banner height.
                    if(m_adview != null) {
                        // getLayoutParams() can return null before the placeholder has layout
                        // params. The empty catch swallows that and any other exception, so the
                        // callback never throws.
                        try {
                            m_adview.getLayoutParams().height =  RelativeLayout.LayoutParams.WRAP_CONTENT;
                        }catch (Exception e){}
                    }
                }

                @Override
                public void onAdLoaded() {
                    Logger.d("[ADMOB][onAdLoaded]");

                    if(m_adview != null) {
                        try {
                            // getHeightInPixels(c) converts the banner's height into pixels for
                            // this context's screen density.
                            m_adview.getLayoutParams().height =  m_admob.getAdSize().getHeightInPixels(c);
                            // Clearing the children first matters when a later request() loads
                            // again. Adding a view that already has a parent throws
                            // IllegalStateException, and the banner would otherwise still be
                            // attached.
                            m_adview.removeAllViews();
                            m_adview.addView(m_admob, m_admob_params);
                        }catch (Exception e){}
                    }
                }
            });
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        m_admob.loadAd(adRequest);
    }

    public void destroy(){
        if(m_adview != null){
            // The banner is detached from the placeholder before it is destroyed. The placeholder
            // reference is then dropped, so later hide() and show() calls do nothing.
            m_adview.removeAllViews();
            m_adview = null;
        }

        if(m_admob != null){
            m_admob.destroy();
            m_admob = null;
        }
    }

    public void hide(){
        if(m_adview != null){
            // GONE also frees the placeholder's space in the layout, not only hides it.
            m_adview.setVisibility(View.GONE);
        }
    }

    public void pause(){
        if(m_admob != null){
            m_admob.pause();
        }
    }

    public void request(){
        if(m_admob != null){
            // The request reloads into the same AdView. A success passes through onAdLoaded again,
            // which clears the placeholder and re-inserts the banner.
            AdRequest adRequest = new AdRequest.Builder().build();
            m_admob.loadAd(adRequest);
        }
    }

    public void resume(){
        if(m_admob != null){
            m_admob.resume();
        }
    }

    public void show(){
        if(m_adview != null){
            m_adview.setVisibility(View.VISIBLE);
            // bringToFront() moves the placeholder above its siblings in the parent's drawing
            // order.
            m_adview.bringToFront();
        }
    }
}
