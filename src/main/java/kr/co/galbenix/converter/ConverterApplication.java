/*
 * Sets up process-wide services once, when the application process starts and before any activity
 * is created: the Mobile Ads SDK, the Logger adapter, the shared application-context holder, the
 * notification channel on newer Android versions, and the theme stored in preferences. The steps
 * run one after another on the main thread inside onCreate. The theme is applied last, after the
 * context holder has already been given this application.
 */
package kr.co.galbenix.converter;

import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import kr.co.galbenix.converter.config.Prefs;
import kr.co.galbenix.converter.utils.Common;
import kr.co.galbenix.converter.utils.GlobalAppContext;
import kr.co.galbenix.converter.utils.NotificationUtils;

public class ConverterApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // --------------------------------------------
        // MobileAds
        // --------------------------------------------
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // The completion callback is empty, so startup neither waits for nor reacts to the
            // result of ads initialization.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // --------------------------------------------
        // Logger
        // --------------------------------------------
        PrettyFormatStrategy formatStrategy =
                PrettyFormatStrategy.newBuilder()
                        .showThreadInfo(false)
                        .methodCount(3)
                        .methodOffset(7)
                        .tag("CONVERTER")
                        .build();

        // This adapter's isLoggable returns false for every priority and tag, so every Logger call
        // in the app prints nothing through it. The pretty format settings above would only take
        // effect if this returned true.
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return (false);
            }
        });

        // --------------------------------------------
        // GlobalApp
        // --------------------------------------------
        GlobalAppContext.getInstance(this);

        // --------------------------------------------
        // NotificationChannel
        // --------------------------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8.0 (API 26), so the channel is
            // created only on those versions.
            NotificationUtils.createChannel(this);
        }

        // --------------------------------------------
        // Prefs
        // --------------------------------------------
        Common.applyTheme(Prefs.getTheme(this));
    }
}
