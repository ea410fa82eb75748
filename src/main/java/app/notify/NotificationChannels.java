/*
 * Creates the app's single high-importance notification channel on Android 8 and later, taking its
 * ringtone and vibration setting from shared preferences. It also hands out the system
 * NotificationManager with that channel already in place.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import app.chat.FlySafeHelper;

public abstract class NotificationChannels {

    /**
     * Every call registers the channel again before returning the manager.
     */
    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(context, notMgr);
        return notMgr;
    }

    public static void createChannel(Context context, NotificationManager notificationManager) {
        // Channels exist from Android 8 (API 26); on earlier versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "FLYSAFE";
            CharSequence name = "FlySafe notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String path = prefs.getString("notifications_new_message_ringtone", "");

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            mChannel.enableVibration(prefs.getBoolean("notifications_new_message_vibrate", true));
            mChannel.setVibrationPattern(new long[]{100, 100, 100, 100});

            // An empty or missing ringtone path leaves the channel's default sound.
            if (path != null && !path.equals("")) {
                mChannel.setSound(Uri.parse(path), attributes);
            }

            mChannel.enableLights(true);
            mChannel.setLightColor(FlySafeHelper.getAccentColor());

            // Once a channel with this id exists, creating it again leaves its sound, vibration
            // and light settings as they were first created.
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
