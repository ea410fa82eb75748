package app.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.adapter.FriendAdapter;
import app.model.Friend;
import app.util.Strings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rentatec.xcglobesites.activity.ChatActivity;
import com.rentatec.xcglobesites.app.FlySafeApp;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GroupChatUtils {

    public static void createGroup(Context context, String[] selectedUIDs, String name) {
        RequestQueue queue = FlySafeApp.getInstance().chunkedRequestQueue;
        String uids = Strings.join(selectedUIDs, ",");

        // The request is a GET, so everything travels in the path. Only the name is
        // URI-encoded; the uids go in raw, comma-separated. The error listener is null, so a
        // failed request opens nothing.
        queue.add(new JsonObjectRequest(Request.Method.GET, "https://service.example/chat/newGroup/" + FlySafeHelper.getUserId(context) + "/" + uids + "/" + Uri.encode(name), null, response -> {
            openChatFromJson(context, response);
        }, null));
    }


    // HTTP stack that streams request bodies in chunks instead of buffering them
    public static HurlStack createChunkedStack() {
        return new HurlStack() {
            @Override
            protected java.io.OutputStream createOutputStream(Request<?> request, HttpURLConnection conn, int length) throws IOException {
                // A length of 0 asks HttpURLConnection for its default chunk size.
                conn.setChunkedStreamingMode(0);
                return super.createOutputStream(request, conn, length);
            }
        };
    }


    // Looks the friend up in the cached friends list; defaults to true when not found or on error
    public static boolean isFriendVisible(Context context, String uid) {
        try {
            FriendAdapter cache = new FriendAdapter(context);
            cache.setFriends(new JSONArray(LocationPrefs.getPrefOr(context, "cache_friends_json_v1", "[]")));

            for (int i = 0; i < cache.getCount(); i++) {
                Friend friend = cache.getFriend(i);
                // The first matching uid wins.
                if (friend.uid.equals(uid))
                    return friend.notifyNewFlight;
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        return true;
    }


    private static void openChatFromJson(Context context, JSONObject json) {
        try {
            // A missing "id" or "name" throws here, so the failure is only logged and no chat
            // opens.
            String roomid = json.getString("id");
            String roomname = json.getString("name");
            startChatActivity(context, roomid, roomname);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }


    public static void startChatActivity(Context context, String roomID, String roomName) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("gid", roomID);
        intent.putExtra("gname", roomName);
        // If a ChatActivity is already in the task, the activities above it are cleared and that
        // instance gets the new room through onNewIntent rather than being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

}
