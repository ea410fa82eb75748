/*
 * Handles the mute button of a chat notification: it stores false under that chat's preference key
 * and dismisses the notification. Intents with any other action are ignored.
 */
package com.rentatec.xcglobesites.notifs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.chat.FlySafeHelper;
import app.notify.ChatNotifications;

/**
 * The "mute" action of a chat notification: switches off notifications for the chat in "gid" and
 * removes the notification, posted with tag "cat" and id 1.
 */
public class NotifBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("mute".equals(intent.getAction())) {
            // The key comes from ChatNotifications.chatPreferenceKey, so the value lands under the
            // key that class builds from the chat id in "gid".
            FlySafeHelper.savePrefBool(context, ChatNotifications.chatPreferenceKey(intent.getStringExtra("gid")), false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling needs the same tag and id the notification was posted with.
            notificationManager.cancel(intent.getStringExtra("cat"), 1);
        }
    }
}
