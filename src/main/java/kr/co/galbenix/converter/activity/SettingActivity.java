/*
 * Settings screen showing the current theme and the build version, with a theme chooser and a row
 * that opens the privacy policy in a viewer. The theme dialog reports the chosen index through
 * themeListener to onTheme. onTheme stores it in Prefs, applies it through Common and updates the
 * label. Index 2, the system default, is offered and labelled only on Android versions above P.
 */
package kr.co.galbenix.converter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.lang.ref.WeakReference;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.config.Prefs;
import kr.co.galbenix.converter.dlg.DialogList;
import kr.co.galbenix.converter.utils.Common;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /** dialog tag for theme selection */
    public static final String TAG_DIALOG_THEME_SELECTION  = "TAG_DIALOG_THEME_SELECTION";
    public TextView    m_tv_theme;
    public TextView    m_tv_buildversion;

    /**
     * Stores and applies the index first, then updates the label. Example: which 1 saves 1,
     * applies it and shows the night label; for 2 on a version at or below P the label is left
     * unchanged.
     */
    private void onTheme(int which) {
        Prefs.setTheme(this, which);
        Common.applyTheme(which);
        // 0: light, 1: night, 2: system default
        if ( 0 == which) {
            m_tv_theme.setText(R.string.label_theme_light);
        } else if ( 1 == which) {
            m_tv_theme.setText(R.string.label_theme_night);
        } else if ( 2 == which)
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

                m_tv_theme.setText(R.string.label_theme_system_default);
            }
        }
    }

    private void showTheme() {
        // If a dialog is found under the tag, no new one is created and no listener is set. The
        // list has three entries above P and two otherwise, and the stored theme index is
        // pre-checked.
        DialogList dlg = (DialogList) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_THEME_SELECTION);
        if ( dlg == null ) {
            String[] label;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                label = new String[] {getString(R.string.label_theme_light), getString(R.string.label_theme_night), getString(R.string.label_theme_system_default)};
            } else {
                label = new String[] {getString(R.string.label_theme_light), getString(R.string.label_theme_night)};
            }
            dlg = DialogList.createSingleChoice(R.string.label_theme, label, Prefs.getTheme(this));
            dlg.setOnClickListener(new SettingActivity.themeListener(this));
            dlg.show(getSupportFragmentManager(), TAG_DIALOG_THEME_SELECTION);
        }
    }

    @Override
    public void onClick(View v) {
        if ( v.getId() == R.id.settings_ll_theme ) {
            showTheme();
        } else if ( v.getId() == R.id.settings_rl_policy ) {
            // Any exception from starting the viewer, such as no app able to handle it, is
            // swallowed, so the tap then does nothing.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://converter-app.example/privacy_policy.html"));
                startActivity(browserIntent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initToolbar(R.id.toolbar);
        ActionBar ab = getSupportActionBar();
        if ( ab != null ) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.action_settings);
        }
        findViewById(R.id.settings_ll_theme).setOnClickListener(this);
        findViewById(R.id.settings_rl_policy).setOnClickListener(this);
        m_tv_theme = findViewById(R.id.settings_tv_theme);
        // Same index-to-label mapping as onTheme; any other value, or 2 at or below P, keeps the
        // layout's text.
        int theme = Prefs.getTheme(this);
        if ( 0 == theme) {
            m_tv_theme.setText(R.string.label_theme_light);
        } else if ( 1 == theme) {
            m_tv_theme.setText(R.string.label_theme_night);
        } else if ( 2 == theme) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                m_tv_theme.setText(R.string.label_theme_system_default);
            }
        }
        m_tv_buildversion = findViewById(R.id.settings_tv_buildversion);
        m_tv_buildversion.setText(Common.getVersion(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen and marks the item handled.
        if ( id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Closes the dialog, then applies the choice only while the activity is still reachable
     * through the weak reference.
     */
    public static class themeListener implements DialogInterface.OnClickListener {

        public WeakReference<SettingActivity> ref;

        public themeListener(SettingActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            SettingActivity activity = ref.get();
            if ( activity != null )
                activity.onTheme(which);
        }
    }

}
