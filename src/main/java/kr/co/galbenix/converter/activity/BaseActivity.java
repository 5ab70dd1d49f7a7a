/*
 * Common activity base that ties the banner ad's lifecycle to the activity's lifecycle and applies
 * shared window and toolbar styling. onPostCreate builds the ad helper from the layout's ad_banner
 * view unless setAdRequest(false) was called earlier. Subclasses must therefore call
 * setContentView in onCreate and decide on ads before onPostCreate runs. onResume, onPause,
 * onDestroy and configuration changes then forward to that helper, each guarded for the case where
 * no ad was created. Toolbar and action-mode menu icons are tinted white each time those menus are
 * prepared.
 */
package kr.co.galbenix.converter.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.utils.AdUtils;
import kr.co.galbenix.converter.utils.TintUtils;

/**
 * <pre>
 * kr.co.galbenix.converter.activity
 *      |_ BaseActivity.java
 * </pre>
 */
public class BaseActivity extends AppCompatActivity {

    public Toolbar m_toolbar;
    public AdUtils m_ad;
    /**
     * Defaults to true. It is read only in onPostCreate, so changing it later has no effect on the
     * current activity.
     */
    public boolean m_b_adrequest = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Requests a fresh ad after a configuration change. m_ad is null when ads were disabled,
        // so the request is skipped then.
        if (m_ad != null) {
            m_ad.request();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the ad helper before the superclass tears the activity down.
        if (m_ad != null) {
            m_ad.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // The toolbar's up/home button closes this activity rather than navigating to a
            // parent; true marks the event as consumed.
            case android.R.id.home:
                finish();
                return (true);
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        if (m_ad != null) {
            m_ad.pause();
        }
        super.onPause();
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (m_b_adrequest) {
            // findViewById needs the content view, which is set by the time onPostCreate runs
            // after a subclass's onCreate.
            m_ad = new AdUtils(this, findViewById(R.id.ad_banner));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tints every icon in the options menu white each time the menu is prepared.
        TintUtils.tintMenuIcons(menu, ResourcesCompat.getColor(getResources(), android.R.color.white, null));
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (m_ad != null) {
            m_ad.resume();
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        if (mode.getMenu() != null) {
            // Action-mode menus are tinted the same way, since they do not pass through
            // onPrepareOptionsMenu.
            TintUtils.tintMenuIcons(mode.getMenu(), ResourcesCompat.getColor(getResources(), android.R.color.white, null));
        }
    }

    public Toolbar getToolbar() {
        return (m_toolbar);
    }

    /**
     * Must be called after setContentView, because it looks up the toolbar in the inflated layout
     * and installs it as the support action bar.
     */
    public void initToolbar(int idToolbar) {
        m_toolbar = findViewById(idToolbar);
        setSupportActionBar(m_toolbar);
    }

    public void setAdRequest(boolean b_adrequest) {
        m_b_adrequest = b_adrequest;
    }
}
