/*
 * Home screen with two entries, video picking and the output list, both gated on read and write
 * external storage permission, plus a native ad and a settings menu. A tap without permission
 * records the wanted screen in m_n_request_type and shows the permission dialog. Either accepting
 * or cancelling that dialog asks the system for the permissions. onRequestPermissionsResult then
 * re-checks them and opens the recorded screen. The back key needs two presses within three
 * seconds, and destroying the screen deletes the files in the thumbnail directory.
 */
package kr.co.galbenix.converter.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.dlg.DialogMessage;
import kr.co.galbenix.converter.utils.AdNativeUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Fragment tag used to find a permission dialog that already exists instead of adding a second
     * one.
     */
    public static final String TAG_DIALOG_PERMISSION               = "TAG_DIALOG_PERMISSION";

    /**
     * Which screen to open once permission is granted: 0 for VideoPickActivity, 1 for
     * OutputActivity.
     */
    public int m_n_request_type = 0;
    /** finish flag */
    public boolean     m_canfinish = false;
    /** finish waiting time */
    public long        m_canfinish_time = -1;
    public UnifiedNativeAdView adView;
    public AdNativeUtils m_adnative;
    /**
     * Card holding the ad; hidden until an ad arrives.
     */
    public CardView ad_container;

    /**
     * True only when both read and write storage permissions are granted; either one alone is not
     * enough.
     */
    private boolean isAllowedPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Binds each asset view of the ad layout to the ad view, hides the card and starts the ad
     * helper. The card becomes visible only when the listener receives ads, so an empty list
     * leaves it hidden. Every ad in the list fills the same view, so the last one is what stays
     * shown.
     */
    private void loadNativeAd() {
        ad_container =  findViewById(R.id.ad_container);
        ad_container.setVisibility(View.GONE);

        adView = findViewById(R.id.ad_view);
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        m_adnative = new AdNativeUtils(this, 1);
        m_adnative.setListener(new AdNativeUtils.IAdNativeObjectListener() {
            @Override
            public void onResponseObjects(ArrayList<UnifiedNativeAd> list) {
                for (UnifiedNativeAd ad : list) {
                    ad_container.setVisibility(View.VISIBLE);
                    populateNativeAdView(ad, adView);
                }
            }
        });
    }

    /**
     * Cancelling the permission dialog still triggers the system permission request.
     */
    private void onCancel(DialogInterface dialog) {
        ActivityCompat.requestPermissions(this, Constants.REQUIRED_PERMISSIONS, Constants.REQUEST_REQUIRED_PERMISSIONS);
    }

    /**
     * Only the positive button asks for permissions; any button closes the dialog.
     */
    private void onPermission(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            ActivityCompat.requestPermissions(this, Constants.REQUIRED_PERMISSIONS, Constants.REQUEST_REQUIRED_PERMISSIONS);
        dialog.dismiss();
    }

    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Some assets are guaranteed to be in every NativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Reuses a dialog already registered under the tag, such as one restored by the fragment
     * manager, and sets both listeners on it either way so its callbacks reach this activity
     * instance. The listeners reach the activity through weak references.
     */
    private void showPermission() {
        DialogMessage dlg = (DialogMessage) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_PERMISSION);
        if (dlg == null) {
            dlg = DialogMessage.create(R.string.dlg_permission, R.string.dlg_desc_access_permission
                    , R.string.dlg_ok, 0, false);
            dlg.show(getSupportFragmentManager(), TAG_DIALOG_PERMISSION);
        }
        dlg.setOnClickListener( new MainActivity.permissionListener(this));
        dlg.setOnCancelListener(new MainActivity.cancelListener(this));
    }

    @Override
    public void onBackPressed() {
        // Back is a two-press exit. Example: a first press at 10000 ms arms the flag. A press at
        // 12500 ms is 2500 ms later, under 3000, and finishes. A press at 13500 ms instead re-arms
        // the window at 13500 and shows the toast again.
        long t = System.currentTimeMillis();
        if (m_canfinish && ((t - m_canfinish_time) < 3*1000)) {
            finish();
        } else {
            m_canfinish = true;
            m_canfinish_time = t;
            Toast.makeText(this, R.string.toast_backpressed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Before opening the picker, the thumbnail directory is created if missing. Without
        // permission, the request type is set before the dialog so the result handler later opens
        // the same screen.
        if ( v.getId() == R.id.tv_to_audio)
        {
            if ( isAllowedPermission() ) {
                File file = new File(Constants.THUMBNAIL_TRAILER_DIR);
                if (!file.exists()) file.mkdirs();
                Intent intent = new Intent(MainActivity.this, VideoPickActivity.class);
                startActivity(intent);
            } else {
                m_n_request_type = 0;
                showPermission();
            }
        } else if ( v.getId() == R.id.tv_to_output ) {
            if ( isAllowedPermission() ) {
                Intent intent = new Intent(MainActivity.this, OutputActivity.class);
                startActivity(intent);
            } else {
                m_n_request_type = 1;
                showPermission();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initToolbar(R.id.toolbar);
        ActionBar ab = getSupportActionBar();
        if ( ab != null ) {
            ab.setTitle(R.string.app_name);
        }
        setAdRequest(false);
        loadNativeAd();
        findViewById(R.id.tv_to_audio).setOnClickListener(this);
        findViewById(R.id.tv_to_output).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the files directly inside the thumbnail directory; File.delete does not remove a
        // subdirectory that still has content. The cleanup is skipped when storage permission is
        // not granted at that moment.
        if (m_adnative != null) m_adnative.destroy();
        // clear the thumbnail cache
        if (isAllowedPermission())
        {
            File folder = new File(Constants.THUMBNAIL_TRAILER_DIR);
            if (folder.exists()) {
                File[] files = folder.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returning false leaves the home item unhandled here; the settings item opens
        // SettingActivity and then falls through to the superclass.
        if ( id == android.R.id.home) {
            return false;
        } else if ( item.getItemId() == R.id.menu_setting ) {
            Intent i = new Intent(this, SettingActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The same request code as in onCancel and onPermission. The current
        // permission state is re-checked here; grantResults is not read.
        if ( requestCode == Constants.REQUEST_REQUIRED_PERMISSIONS)
        {
            if ( isAllowedPermission() ) {
                File file = new File(Constants.THUMBNAIL_TRAILER_DIR);
                // The directory is created whichever screen is opened, then m_n_request_type picks
                // the target; a denial shows a toast and opens nothing.
                if ( !file.exists() ) file.mkdirs();
                if (m_n_request_type == 0) {
                    Intent intent = new Intent(MainActivity.this, VideoPickActivity.class);
                    startActivity(intent);
                } else if (m_n_request_type == 1) {
                    Intent intent = new Intent(MainActivity.this, OutputActivity.class);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(MainActivity.this, R.string.toast_must_accept_required, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen disarms the double-press exit, so the first back press
        // afterwards only shows the toast.
        m_canfinish = false;
        m_canfinish_time = -1;
    }

    /**
     * Forwards cancellation of the permission dialog to the activity while the weak reference
     * still holds it; once cleared, the callback does nothing.
     */
    public class cancelListener implements DialogInterface.OnCancelListener {
        public WeakReference<MainActivity> ref;

        public cancelListener(MainActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            MainActivity activity = ref.get();
            if (activity != null)
                activity.onCancel(dialog);
        }
    }

    /**
     * Same forwarding for button clicks; being static, it reaches the activity only through the
     * weak reference.
     */
    public static class permissionListener implements DialogInterface.OnClickListener {
        public WeakReference<MainActivity> ref;

        public permissionListener(MainActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = ref.get();
            if (activity != null)
                activity.onPermission(dialog, which);
        }
    }

}
