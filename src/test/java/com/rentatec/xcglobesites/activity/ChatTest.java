/*
 * Robolectric tests of chat, which use two or three users made on the test server: one user posts
 * through the server's chat endpoints with the helpers below, and the app, signed in as the other,
 * must show what was posted. Other tests go the opposite way and check on the server what the app
 * sent. The helpers wrap those endpoints, open screens, and wait for rows or started activities,
 * because replies arrive on other threads. Push messages are fed straight into
 * ChatMessagingService, and the notifications are read through Robolectric's notification-manager
 * shadow.
 */
package com.rentatec.xcglobesites.activity;

import static com.rentatec.xcglobesites.ServerFixture.get;
import static com.rentatec.xcglobesites.ServerFixture.idleUntil;
import static com.rentatec.xcglobesites.ServerFixture.newUser;
import static com.rentatec.xcglobesites.ServerFixture.post;
import static com.rentatec.xcglobesites.ServerFixture.signIn;
import static com.rentatec.xcglobesites.ServerFixture.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.notifs.ChatMessagingService;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;
import app.model.Message;
import app.social.PrivateMessagesFragment;

/** The chat jobs between two users on the server stand-in: one posts, the other sees. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private static final String CHAT = "https://backend.example/chat/";

    private static String pm(JSONObject from, JSONObject to) throws Exception {
        // Asks the server for the private thread between the two users and returns its id. The
        // test assumes asking from either side gives the same thread.
        return new JSONObject(get(CHAT + "getPMthread/" + userId(from) + "/" + to.getString("uid"))).getString("id");
    }

    private static void say(JSONObject user, String gid, String text) throws Exception {
        post(CHAT + "send/" + gid + "/" + userId(user), "msg=" + text);
    }

    private static JSONArray messages(JSONObject user, String gid) throws Exception {
        return new JSONArray(get(CHAT + "messages/" + gid + "/" + userId(user)));
    }

    /** All texts shown under v, separated by "|". */
    private static String texts(View v) {
        // A TextView, including an EditText, gives only its own text, and its children are not
        // visited. A view that is neither a text nor a group adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            // Children are visited depth-first in child order. A row showing sender, text and
            // count gives "Bert|Hello Anna|1|".
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private MainActivity openMessages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The item is passed straight to the navigation handler, and the looper is then idled so
        // that the messages fragment is committed.
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_messages));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    private static View row(Activity a, int list, int i) throws Exception {
        RecyclerView l = a.findViewById(list);
        // Waits until the recycler has more than i children, since rows appear only after the
        // server answers.
        idleUntil(() -> l.getChildCount() > i);
        return l.getChildAt(i);
    }

    private ChatActivity chat(String gid, String gname) {
        // The extras "gid" and "gname" are what ChatActivity reads to open a thread.
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("gid", gid).putExtra("gname", gname)).setup().get();
    }

    private Uri image() throws Exception {
        File f = new File(app.getCacheDir(), "photo.png");
        // An 8x8 PNG is written to the cache directory. A file URI lets the sent bytes be read
        // back for comparison.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Waits until user sees a picture message in gid and checks the server serves the sent bytes. */
    private static void seesPicture(JSONObject user, String gid, Uri sent) throws Exception {
        idleUntil(() -> {
            try {
                // A failing request counts as not yet, so the wait retries instead of aborting on
                // a transient error.
                return messages(user, gid).length() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        String pic = messages(user, gid).getJSONObject(0).getString("pic");
        assertTrue(pic.startsWith("https://backend.example/images/chat/groups/" + gid + "/"));
        // The served picture must match the local file byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(sent.getPath()).toPath()), new java.net.URL(pic).openStream().readAllBytes()));
    }

    @Test
    public void conversationsShowAChatAnotherUserPostedIn() throws Exception {
        JSONObject anna = signIn(app, "Anna"), bert = newUser("Bert");
        // The thread is fetched from the other user's side, so that it exists on the server before
        // the app asks for conversations.
        String gid = pm(bert, anna);
        say(bert, gid, "Hello Anna");
        MainActivity main = openMessages();
        View convo = row(main, R.id.dialogsList, 0);
        // The conversation row shows the sender, the last message and the unread count 1.
        assertEquals("Bert|Hello Anna|1|", texts(convo));
        // The conversation list is cached in preferences, where it includes the message text.
        assertTrue(FlySafeHelper.getPrefString(main, "pm_cache_v2", "").contains("Hello Anna"));
        convo.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(gid, open.getStringExtra("gid"));
        assertEquals("Bert", open.getStringExtra("gname"));
    }

    @Test
    public void chatShowsTheMessagesAndSendsOneTheOtherUserReads() throws Exception {
        JSONObject anna = signIn(app, "Anna"), bert = newUser("Bert");
        String gid = pm(bert, anna);
        say(bert, gid, "Hi from Bert");
        ChatActivity chat = chat(gid, "Bert");
        assertEquals("Bert", chat.getTitle());
        // A received message row shows sender and text as "name, text".
        assertEquals("Bert, Hi from Bert|", texts(row(chat, R.id.messagesList, 0)));
        com.stfalcon.chatkit.messages.MessageInput input = chat.findViewById(R.id.input);
        input.getInputEditText().setText("Hi Bert");
        ((ViewGroup) input).getChildAt(0).performClick();
        RecyclerView list = chat.findViewById(R.id.messagesList);
        // Two items means the sent message is now in the list, next to the received one. The
        // server order below puts it second.
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        JSONObject read = messages(bert, gid).getJSONObject(1);
        assertEquals("Hi Bert", read.getString("msg"));
        assertEquals("Anna", read.getString("from_name"));

        // a message read without its sender shows its text alone
        ((MessagesListAdapter<Message>) list.getAdapter()).addToStart(new Message(new JSONObject().put("msg", "No sender")), true);
        assertEquals("No sender|", texts(row(chat, R.id.messagesList, 0)));
    }

    @Test
    public void chatSendsAPickedImage() throws Exception {
        JSONObject anna = signIn(app, "Anna"), bert = newUser("Bert");
        String gid = pm(anna, bert);
        ChatActivity chat = chat(gid, "Bert");
        shadowOf(chat).clickMenuItem(R.id.sendpic);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = image();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // Sending goes through the server, and the receiving user must see the picture.
        seesPicture(bert, gid, photo);
        row(chat, R.id.messagesList, 0).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(messages(bert, gid).getJSONObject(0).getString("pic"), preview.getStringExtra("url"));
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // Android installs the manifest's providers
        ChatPhotoPreviewActivity shown = Robolectric.buildActivity(ChatPhotoPreviewActivity.class, preview).setup().get();
        // The preview title is the last path segment of the picture URL, which the regex takes by
        // removing everything up to the last slash.
        assertEquals(preview.getStringExtra("url").replaceAll(".*/", ""), shown.getTitle());
    }

    @Test
    public void newChatWithATaggedFriendOpensAPrivateThread() throws Exception {
        // The other user is created without signing in. This user is signed in first, so that the
        // push token below registers as theirs.
        JSONObject anna = newUser("Anna"), bert = signIn(app, "Bert");
        get("https://api.example/mobile/addFriend/" + userId(anna) + "/" + bert.getString("uid"));
        // Bert's app registers its push token: Anna's friends list then tells Bert has the app
        Robolectric.setupService(ChatMessagingService.class).onNewToken("token-of-bert");
        // The test waits until the server marks the signed-in user as having the app ("appver" 1)
        // in the other user's friend list.
        String friends = "https://api.example/mobile/sharedLocFriends/" + userId(anna);
        idleUntil(() -> {
            try {
                return get(friends).contains("\"appver\":\"1\"");
            } catch (Exception e) {
                return false;
            }
        });
        // Only now does the device switch to the other user, who then starts a chat with the
        // friend who has the app.
        LocationPrefs.putPref(app, "user", anna.toString());
        // the friends list as FriendsFragment keeps it
        LocationPrefs.putPref(app, "cache_friends_json_v1", new JSONObject(get(friends)).getJSONArray("friends").toString());
        MainActivity main = openMessages();
        main.findViewById(R.id.fab).performClick();
        // Friends in the new-chat dialog are tagged with their uid, so the row is found by uid.
        View tag = ShadowDialog.getLatestDialog().findViewById(R.id.friends_table).findViewWithTag(bert.getString("uid"));
        assertEquals("Bert|", texts(tag));
        tag.performClick();
        Intent open = started(main);
        // The chat opened is the existing private thread between the two users, the same one the
        // server returns from either side.
        assertEquals(pm(bert, anna), open.getStringExtra("gid"));
        assertEquals("Bert", open.getStringExtra("gname"));
    }

    @Test
    public void newChatCreatesAGroupOfPeopleFound() throws Exception {
        // A unique query based on nanoTime matches only the two users made here, even when other
        // tests' users share the server.
        String q = "Q" + System.nanoTime();
        JSONObject anna = signIn(app, "Anna"), bert = newUser("Bert " + q), carl = newUser("Carl " + q);
        MainActivity main = openMessages();
        main.findViewById(R.id.fab).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) d.findViewById(R.id.groupchat)).setChecked(true);
        ((TextView) d.findViewById(R.id.query)).setText(q);
        ListView found = d.findViewById(R.id.friends);
        // The search is answered by the server. The wait ends when exactly the two matching users
        // are listed.
        idleUntil(() -> found.getAdapter().getCount() == 2);
        found.performItemClick(null, 0, 0);
        found.performItemClick(null, 1, 1);
        d.findViewById(R.id.creategroup).performClick();
        Intent open = started(main);
        // The group name joins the members' names with ", ", in the order they were picked.
        assertEquals("Bert " + q + ", Carl " + q, open.getStringExtra("gname"));
        // A member who was not the creator sees the new group among their conversations on the
        // server.
        assertTrue(get(CHAT + "convos/" + userId(carl)).contains("\"id\":\"" + open.getStringExtra("gid") + "\""));
    }

    @Test
    public void archivedChatsOpenFromTheMenu() throws Exception {
        signIn(app, "Anna");
        MainActivity main = openMessages();
        shadowOf(main).clickMenuItem(R.id.archived);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof PrivateMessagesFragment);
        // A new user has no archived chats, so the archived cache becomes the empty array "[]"
        // once loaded. Its initial value is null.
        idleUntil(() -> "[]".equals(FlySafeHelper.getPrefString(main, "pm_cache_archived", null)));
    }

    @Test
    public void anImageSharedFromAnotherAppIsSentToThePickedChat() throws Exception {
        JSONObject anna = signIn(app, "Anna"), bert = newUser("Bert");
        String gid = pm(bert, anna);
        Uri photo = image();
        ShareImageActivity share = Robolectric.buildActivity(ShareImageActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo)).setup().get();
        // Picking a conversation forwards the shared image URI to ChatActivity as the "share"
        // extra, and building ChatActivity with that intent sends it.
        row(share, R.id.dialogsList, 0).performClick();
        Intent open = shadowOf(share).getNextStartedActivity();
        assertEquals(photo.toString(), open.getStringExtra("share"));
        Robolectric.buildActivity(ChatActivity.class, open).setup();
        seesPicture(bert, gid, photo);
    }

    private String invite(String gid, String gname) throws Exception {
        ChatActivity chat = chat(gid, gname);
        shadowOf(chat).clickMenuItem(R.id.invite);
        // QRCodeActivity is built from the intent the invite menu item started, so the link and
        // title come from the chat.
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals(gname, qr.getTitle());
        String link = ((TextView) qr.findViewById(R.id.link)).getText().toString();
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr)).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // The QR bitmap's pixels are decoded with ZXing, and the result must equal the link shown
        // as text. This checks that the code and the text agree.
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());
        return link;
    }

    private static String club(JSONObject owner) throws Exception {
        // Creates a group named "Club" directly on the server for the owner and returns its id.
        return new JSONObject(get(CHAT + "newGroup/" + userId(owner) + "/0/Club")).getString("id");
    }

    @Test
    public void anOpenedInviteLinkJoinsTheChat() throws Exception {
        JSONObject bert = signIn(app, "Bert");
        String gid = club(bert);
        String link = invite(gid, "Club");
        assertTrue(link.startsWith("https://app.example/chat/join/" + gid + "/" + bert.getString("uid") + "/"));
        // Signing in again replaces the device's "user" preference, so ChatJoin acts as the second
        // user.
        JSONObject anna = signIn(app, "Anna");
        // the same link on another host is not followed
        ChatJoin elsewhere = Robolectric.buildActivity(ChatJoin.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("//app.example/", "//service.example/")))).setup().get();
        // The same path on another host makes the activity finish without ever showing the join
        // layout.
        idleUntil(elsewhere::isFinishing);
        assertEquals(View.GONE, elsewhere.findViewById(R.id.rljoin).getVisibility());
        ChatJoin join = Robolectric.buildActivity(ChatJoin.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        idleUntil(() -> join.findViewById(R.id.rljoin).getVisibility() == View.VISIBLE);
        assertEquals("Club", ((TextView) join.findViewById(R.id.name)).getText().toString());
        join.findViewById(R.id.join).performClick();
        Intent open = started(join);
        assertEquals(gid, open.getStringExtra("gid"));
        // After joining, the owner's conversations on the server list the new member's name.
        assertTrue(get(CHAT + "convos/" + userId(bert)).contains("\"name\":\"Anna\""));
    }

    @Test
    public void scanningAnInviteFromTheMenuShowsTheChatToJoin() throws Exception {
        String link = invite(club(signIn(app, "Bert")), "Club");
        signIn(app, "Anna");
        MainActivity main = openMessages();
        shadowOf(main).clickMenuItem(R.id.scanqr);
        ChatJoin join = Robolectric.buildActivity(ChatJoin.class, shadowOf(main).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(join).getNextStartedActivityForResult();
        // The scan is started for a result with request code 49374 in a portrait capture activity.
        // The test delivers the scanned link under the "SCAN_RESULT" extra, as the scanner would.
        assertEquals(49374, scan.requestCode);
        assertEquals(CaptureActivityPortrait.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(join).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));
        idleUntil(() -> join.findViewById(R.id.rljoin).getVisibility() == View.VISIBLE);
        assertEquals("Club", ((TextView) join.findViewById(R.id.name)).getText().toString());
    }

    private static RemoteMessage push(JSONObject from, String gid, String text, String unread) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("gid", gid);
        data.put("gname", from.getString("name"));
        data.put("category", "chat");
        data.put("name", from.getString("name"));
        data.put("message", text);
        data.put("unread", unread);
        data.put("uid", from.getString("uid"));
        // The data map carries the fields the service reads. "unread" is a string, and "category"
        // decides the notification's tag.
        return new RemoteMessage.Builder("app").setData(data).build();
    }

    @Test
    public void aPushedMessageShowsANotificationUnlessThatChatIsOpen() throws Exception {
        JSONObject anna = signIn(app, "Anna"), bert = newUser("Bert");
        String gid = pm(bert, anna);
        say(bert, gid, "Flying today?");
        ChatMessagingService service = Robolectric.setupService(ChatMessagingService.class);
        service.onMessageReceived(push(bert, gid, "Flying today?", "1"));
        // A notification is looked up by tag and id. Chat pushes are posted under tag "chat" with
        // id 1, and its content intent carries the thread id.
        Notification n = shadowOf(nm()).getNotification("chat", 1);
        assertEquals("Bert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Flying today?", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(gid, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("gid"));
        nm().cancelAll();
        ChatActivity chat = chat(gid, "Bert");
        // The chat must have shown its first row, so it is open before the second push arrives.
        row(chat, R.id.messagesList, 0);
        say(bert, gid, "At noon");
        service.onMessageReceived(push(bert, gid, "At noon", "1"));
        // No notification is posted while the pushed chat is open, and the message appears in it
        // instead.
        assertNull(shadowOf(nm()).getNotification("chat", 1));
        row(chat, R.id.messagesList, 1); // the newest message is the first row
        assertEquals("Bert, At noon|", texts(row(chat, R.id.messagesList, 0)));
    }

    private NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void muteStopsTheChatsNotifications() throws Exception {
        JSONObject anna = signIn(app, "Anna"), bert = newUser("Bert"), carl = newUser("Carl");
        String gid = pm(bert, anna);
        ChatMessagingService service = Robolectric.setupService(ChatMessagingService.class);
        // The first push posts under tag "chat".
        service.onMessageReceived(push(bert, gid, "Hi", "1"));
        // a newer message of another chat and category keeps its own notification and mute
        Map<String, String> other = new HashMap<>(push(carl, pm(carl, anna), "Hello", "2").getData());
        // Changing the category makes this push post under tag "group". The two notifications are
        // therefore separate.
        other.put("category", "group");
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(other).build());
        // Sending the chat notification's first action mutes that chat and removes its
        // notification. The looper is idled so that the broadcast is handled.
        shadowOf(nm()).getNotification("chat", 1).actions[0].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm()).getNotification("chat", 1));
        // Muting one chat leaves the other category's notification in place.
        assertNotNull(shadowOf(nm()).getNotification("group", 1));
        service.onMessageReceived(push(bert, gid, "Hi again", "2"));
        // A later push for the muted chat posts nothing.
        assertNull(shadowOf(nm()).getNotification("chat", 1));
    }

    @Test
    public void theDrawerBadgeShowsTheUnreadCount() throws Exception {
        JSONObject anna = signIn(app, "Anna"), bert = newUser("Bert");
        MainActivity main = openMessages();
        // The push's unread count is shown on the drawer icon once the looper has run.
        Robolectric.setupService(ChatMessagingService.class).onMessageReceived(push(bert, pm(bert, anna), "Hi", "3"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Object badge = ((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon();
        assertEquals("3", field(badge, "badgeText"));
        assertEquals(true, field(badge, "visible"));
    }

    private static Object field(Object o, String name) throws Exception {
        // The badge has no accessor for these values, so its private fields are read by
        // reflection.
        Field f = app.notify.BadgeDrawable.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Intent started(Activity a) throws Exception {
        // Waits until an activity start has been recorded, because starts that depend on a server
        // reply happen after the click returns.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }
}
