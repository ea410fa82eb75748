/*
 * Splits the app's push messages by their data. A message with LAT becomes a local "location"
 * broadcast, and anything else becomes a chat notification. Only the data map is read. A new token
 * is handed to TokenRegistrationTask.
 */
package com.rentatec.xcglobesites.notifs;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.notify.ChatNotifications;
import app.tasks.TokenRegistrationTask;

/**
 * The app's push messages: a friend's location (data UID, LAT, LON, TIME, ALT, SPEED, HEADING,
 * ACCURACY) goes out as the local broadcast "location" that the friend maps listen for; any other
 * push is a chat message, whose data goes to ChatNotifications. A new push token is registered
 * with the backend.
 */
public class ChatMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // The LAT key alone decides the kind of message, so a chat message must not carry it.
        if (data.containsKey("LAT")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(locationIntent(data));
            return;
        }
        ChatNotifications.showChatNotification(this, data);
    }

    /** Each extra of the type the receivers read; a missing number reads as 0 there. */
    private static Intent locationIntent(Map<String, String> data) {
        // UID and TIME stay strings, and LAT and LON become doubles. Example: ALT "850" becomes
        // the int 850, and HEADING "270.5" becomes the float 270.5.
        Intent intent = new Intent("location")
                .putExtra("UID", data.get("UID"))
                .putExtra("TIME", data.get("TIME"))
                .putExtra("LAT", Double.parseDouble(data.get("LAT")))
                .putExtra("LON", Double.parseDouble(data.get("LON")));
        // Optional extras are only added when the message carries them.
        if (data.containsKey("ALT"))
            intent.putExtra("ALT", Integer.parseInt(data.get("ALT")));
        if (data.containsKey("SPEED"))
            intent.putExtra("SPEED", Integer.parseInt(data.get("SPEED")));
        if (data.containsKey("HEADING"))
            intent.putExtra("HEADING", Float.parseFloat(data.get("HEADING")));
        if (data.containsKey("ACCURACY"))
            intent.putExtra("ACCURACY", Float.parseFloat(data.get("ACCURACY")));
        return intent;
    }

    @Override
    public void onNewToken(String token) {
        // Runs with this service as the context and the new token.
        new TokenRegistrationTask().execute(this, token);
    }
}
