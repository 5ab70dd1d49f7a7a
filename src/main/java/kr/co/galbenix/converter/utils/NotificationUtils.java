/*
 * Registers the app's notification channels with the system notification service, which getManager
 * looks up. createChannel builds two low-importance channels, one for conversion progress and one
 * for conversion results, with lights, vibration and badges turned off. It must run before
 * notifications are posted to those channel IDs.
 */
package kr.co.galbenix.converter.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kr.co.galbenix.converter.R;

public class NotificationUtils {
    /**
     * Channel IDs are kept as string constants. Source retention means the annotation itself is
     * gone at runtime and only the strings are used.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
        String NOTICE = "Notice";
        String ENCODING = "Encoding";
        String MESSAGE = "Message";
    }

    /**
     * TargetApi only silences lint. NotificationChannel exists from API 26, so callers must check
     * the SDK level before calling.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(@NonNull Context context) {
        NotificationChannel encodingChannel = new NotificationChannel(Channel.ENCODING,
                context.getString(R.string.notification_channel_converting_title),
                NotificationManager.IMPORTANCE_LOW);
        encodingChannel.setDescription(context.getString(R.string.notification_channel_converting_description));
        encodingChannel.enableLights(false);
        encodingChannel.enableVibration(false);
        encodingChannel.setShowBadge(false);
        // Registering an ID that already exists creates no duplicate, so this may run on every
        // start.
        getManager(context).createNotificationChannel(encodingChannel);

        NotificationChannel messageChannel = new NotificationChannel(Channel.MESSAGE,
                context.getString(R.string.notification_channel_converting_result_title),
                NotificationManager.IMPORTANCE_LOW);
        messageChannel.setDescription(context.getString(R.string.notification_channel_converting_result_description));
        messageChannel.enableLights(false);
        messageChannel.enableVibration(false);
        messageChannel.setShowBadge(false);
        getManager(context).createNotificationChannel(messageChannel);
    }

    public static NotificationManager getManager(@NonNull final Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
