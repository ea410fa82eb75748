/*
 * Builds the upload notification settings: one title and the launcher icon for every status, no
 * ringtone, cleared when tapped, and a separate icon color for progress, completed, error and
 * cancelled.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.rentatec.xcglobesites.R;

import net.gotev.uploadservice.UploadNotificationConfig;

public abstract class UploadConfigs extends AsyncTask {

    public static UploadNotificationConfig buildUploadConfig(Context context, String title) {
        UploadNotificationConfig config = new UploadNotificationConfig();

        config.setTitleForAllStatuses(title)
                .setRingToneEnabled(false)
                .setIconForAllStatuses(R.drawable.ic_launcher)
                .setClearOnActionForAllStatuses(true);

        // These fields are given ARGB color ints from Color directly, not resource IDs.
        config.getProgress().iconColorResourceID = Color.BLUE;
        config.getCompleted().iconColorResourceID = Color.GREEN;
        config.getError().iconColorResourceID = Color.RED;
        config.getCancelled().iconColorResourceID = Color.YELLOW;

        return config;

    }
}
