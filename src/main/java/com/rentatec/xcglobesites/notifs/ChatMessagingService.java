package com.rentatec.xcglobesites.notifs;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.notify.ChatNotifications;
import app.tasks.TokenRegistrationTask;

/**
 * The app's push messages: a chat message's data goes to ChatNotifications; a new push token is
 * registered with the backend.
 */
public class ChatMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ChatNotifications.showChatNotification(this, message.getData());
    }

    @Override
    public void onNewToken(String token) {
        new TokenRegistrationTask().execute(this, token);
    }
}
