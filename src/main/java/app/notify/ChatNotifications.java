/*
 * Builds and posts a chat message notification from a map of string fields, then announces the new
 * message by local broadcast. showChatNotification sets up the tap, mute and reply actions, the
 * icons, style, sound, vibration and lights, and applies the unread count to the launcher badge.
 * It posts only when the global, private-message, per-chat and friend checks all pass and the chat
 * is not the one stored as focused. The small helpers read these switches from shared preferences.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.ChatActivity;
import com.rentatec.xcglobesites.notifs.NotifBroadcastReceiver;

import java.util.Map;
import java.util.Objects;

import app.chat.FlySafeHelper;
import app.chat.GroupChatUtils;

public abstract class ChatNotifications {

    /**
     * Sent at the end of every showChatNotification, whether or not the notification was posted.
     */
    public static void sendChatBroadcast(Context context) {
        Intent intent = new Intent("chat");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isPrivateMessageEnabled(Context context) {
        return getPreferenceBoolean(context, "pref_pm", true);
    }

    /**
     * The per-chat preference key; a gid of "42" gives "chat_notif_42".
     */
    public static String chatPreferenceKey(String gid) {
        return "chat_notif_" + gid;
    }

    public static boolean getPreferenceBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * The default is the opposite of isPublic, so private chats notify until switched off and
     * public chats stay silent until switched on.
     */
    public static boolean isChatNotifEnabled(Context context, String gid, boolean isPublic) {
        return FlySafeHelper.getPrefBool(context, chatPreferenceKey(gid), !isPublic);
    }

    public static boolean isGlobalNotifEnabled(Context context) {
        return getPreferenceBoolean(context, "global_notif", true);
    }

    public static void showChatNotification(Context context, Map<String, String> params) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("gid", params.get("gid"));
        intent.putExtra("gname", params.get("gname"));
        // Opening the chat starts a new task and clears any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the chat's, so each chat keeps its own PendingIntent; with
        // FLAG_UPDATE_CURRENT the newest message of that chat updates its extras.
        PendingIntent chatThreadIntent = PendingIntent.getActivity(context, Objects.hashCode(params.get("gid")), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentmute = new Intent(context, NotifBroadcastReceiver.class);
        intentmute.setAction("mute");
        intentmute.putExtra("gid", params.get("gid"));
        intentmute.putExtra("cat", params.get("category"));
        // Same rule: the mute action carries the gid and category of its own chat's notification.
        PendingIntent pendingIntentMute = PendingIntent.getBroadcast(context, Objects.hashCode(params.get("gid")), intentmute,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id must match the one NotificationChannels creates; the reply action reuses
        // the tap intent, so it only opens the chat.
        NotificationCompat.Builder notbuilder = new NotificationCompat.Builder(context, "FLYSAFE")
                .setSmallIcon(R.drawable.ic_chat_bubble_white_24dp)
                .setColor(FlySafeHelper.getAccentColor())
                .setTicker(params.get("ticker"))
                .setAutoCancel(true)
                .setContentIntent(chatThreadIntent)
                .setContentTitle(params.get("name"))
                .setContentText(params.get("message"))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .addAction(new NotificationCompat.Action(R.drawable.ic_notifications_off_white_24dp,
                        context.getResources().getString(R.string.mute),
                        pendingIntentMute))
                .addAction(new NotificationCompat.Action(R.drawable.baseline_reply_white_24,
                        context.getResources().getString(R.string.reply),
                        chatThreadIntent))
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // A missing or non-numeric unread value makes parseInt throw: the error is logged, no
        // number is set, the saved count is left unchanged and the launcher badge gets 0.
        int unread = 0;
        try {
            unread = Integer.parseInt(params.get("unread"));
            notbuilder.setNumber(unread);
            FlySafeHelper.savePrefInt(context, "unread", unread);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {
            String imageUrl = params.get("profilepic");
            // A failed image load is logged and leaves the notification without a large icon.
            if (!FlySafeHelper.isEmptyValue(imageUrl)) {
                Bitmap image = FlySafeHelper.loadBitmap(context, imageUrl);
                notbuilder.setLargeIcon(image);
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {
            NotificationCompat.Style style = null;
            // A message containing "images/chat/groups" is treated as an image address and shown
            // as a big picture; any other text is shown expanded. A null message throws here, so
            // the notification gets no style.
            if (params.get("message").contains("images/chat/groups")) {
                Bitmap image = FlySafeHelper.loadBitmap(context, params.get("message"));
                style = new NotificationCompat.BigPictureStyle().bigPicture(image);
            } else {
                style = new NotificationCompat.BigTextStyle();
                ((NotificationCompat.BigTextStyle) style).bigText(params.get("message"));
            }
            notbuilder.setStyle(style);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // On Android 8 and later the channel's sound, vibration and lights apply instead of these
        // builder settings.
        notbuilder.setSound(Uri.parse(prefs.getString("notifications_new_message_ringtone", "")));

        if (prefs.getBoolean("notifications_new_message_vibrate", true)) {
            // Waits 100 ms, vibrates 100 ms, pauses 100 ms, then vibrates 100 ms.
            notbuilder.setVibrate(new long[]{100, 100, 100, 100});
        }

        int accent = FlySafeHelper.getAccentColor();

        // The light is on for 3000 ms, then off for 3000 ms, in the accent color.
        notbuilder.setLights(accent, 3000, 3000);

        Notification notification = notbuilder.build();
        // The launcher badge is updated even when the checks below stop the notification from
        // being posted.
        me.leolin.shortcutbadger.ShortcutBadger.applyNotification(context.getApplicationContext(), notification, unread);

        boolean isPublic = "1".equals(params.get("public"));
        String gid = params.get("gid");
        String friendId = params.get("uid");
        // The focus value is a stored gid; when it equals this message's gid, for example both
        // "42", nothing is posted.
        String focus = FlySafeHelper.getPrefString(context, "CHAT_FOCUS", "");

        // The global and private-message switches default to on; isChatNotifEnabled uses its
        // per-chat default.
        if (isGlobalNotifEnabled(context)
                && isPrivateMessageEnabled(context)
                && isChatNotifEnabled(context, gid, isPublic)
                && isUserAllowed(context, friendId)
                && !focus.equals(gid)) {

            NotificationManager notMgr = NotificationChannels.getNotificationManager(context);
            // getNotificationManager creates the channel first; using the category as tag with id
            // 1 means a newer message of the same category replaces the one shown.
            notMgr.notify(params.get("category"), 1, notification);
        }
        sendChatBroadcast(context);
    }

    public static boolean isUserAllowed(Context context, String friendId) {
        return GroupChatUtils.isFriendVisible(context, friendId);
    }
}
