/*
 * Drives the friends screen and the friend map against users, friendships and location fixes
 * created through ServerFixture. A @Before step grants location permissions and stores the
 * signed-in user, with a phone number, in the app's location preferences. Tests make friends over
 * the HTTP API, post fixes, open the drawer's Friends list, and act through rows, option dialogs
 * and menu items. Helpers share the main, list and screen fields, so open or openMap must run
 * first. SMS tests swap the stored user to the friend to act as that phone. They then check the
 * reply through Robolectric's SMS shadow.
 */
package app.social;

import static com.rentatec.xcglobesites.ServerFixture.get;
import static com.rentatec.xcglobesites.ServerFixture.idleUntil;
import static com.rentatec.xcglobesites.ServerFixture.newUser;
import static com.rentatec.xcglobesites.ServerFixture.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.ChatActivity;
import com.rentatec.xcglobesites.activity.FriendMapActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.ProfileActivity;
import com.rentatec.xcglobesites.notifs.ChatMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import app.adapter.FriendLocationAdapter;
import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;
import app.model.Friend;

/** Friends (drawer "Friends"), their locations on the map and by SMS, with friends made on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Base URL of the friend endpoints: addFriend, allowLoc and friends.
     */
    static final String API = "https://api.example/mobile/";
    final Application app = RuntimeEnvironment.getApplication();
    JSONObject me, nils;
    MainActivity main;
    ListView list;
    /**
     * The friend map activity opened by openMap, kept so tests can click its menu items.
     */
    FragmentActivity screen;

    @Before
    public void signIn() throws Exception {
        // Both location permissions are granted up front, so location features run without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // signed in, with the phone number the profile editor keeps
        me = ServerFixture.signIn(app, "Mia").put("phone", "+41790000001");
        // Later steps read the signed-in user from this preference. The SMS tests compare replies
        // against this phone number.
        LocationPrefs.putPref(app, "user", me.toString());
    }

    /** a and b list each other; b lets a see its location. */
    static void befriend(JSONObject a, JSONObject b) throws Exception {
        get(API + "addFriend/" + userId(a) + "/" + b.getString("uid"));
        get(API + "addFriend/" + userId(b) + "/" + a.getString("uid"));
        get(API + "allowLoc/" + userId(b) + "/" + a.getString("uid"));
    }

    /**
     * Creates a second user and makes the pair mutual friends, with location visible both ways.
     */
    void nils() throws Exception {
        nils = newUser("Nils");
        befriend(me, nils);
    }

    /** A fix posted as the app's FlySafeHelper.recordLocation posts it. */
    static void fix(JSONObject u, double lat, double lon, String track, long time) throws Exception {
        // Every value is sent as a string. The track names the provider ("gps" or "network"),
        // which the map's provider switch later filters on.
        JSONObject l = new JSONObject().put("id", userId(u)).put("lat", "" + lat).put("lon", "" + lon).put("accuracy", "20").put("alt", "1500")
                .put("speed", "36").put("heading", "90").put("time", "" + time).put("track", track + " robolectric").put("friends", "true");
        // The fix goes as a one-element JSON array, URL-encoded in the form field "data".
        ServerFixture.post("https://sites.example/mobile/loc/", "data=" + URLEncoder.encode(new JSONArray().put(l).toString(), "UTF-8"));
    }

    static JSONObject serverFriend(JSONObject of, JSONObject friend) throws Exception {
        // Reads the first user's friend list from the server and returns the row whose "friend" is
        // the second user's uid, or null when it is gone.
        JSONArray a = new JSONArray(get(API + "friends/" + userId(of)));
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("friend").equals(friend.getString("uid"))) return a.getJSONObject(i);
        return null;
    }

    static void idle() {
        // Runs every task queued on the main looper at the current clock, without advancing time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_friends, 0);
        idle();
        // The list lives in the fragment placed in flContent by the drawer action.
        list = main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView().findViewById(R.id.list);
    }

    Friend friend(int i) {
        return (Friend) list.getAdapter().getItem(i);
    }

    /**
     * Inflates a fresh row view for the position and reads one text field.
     */
    String row(int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    AlertDialog options(String name) {
        // Clicks via getChildAt, so the row must already be laid out. Every row with a matching
        // name is clicked, and the latest dialog is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (friend(i).name.equals(name)) list.performItemClick(list.getChildAt(i), i, i);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    AlertDialog menu(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next screen the app opened (permission requests are passed over). */
    Intent started(Class<?> screen) throws Exception {
        // A one-slot array lets the lambda store the match. Each poll drains all started intents
        // and keeps the last one for the wanted class. Intents without a component, such as
        // permission requests, are skipped.
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void friendsAreListedByDistanceFromTheirPostedLocations() throws Exception {
        JSONObject near = newUser("Nils"), far = newUser("Fay");
        befriend(me, near);
        befriend(me, far);
        long now = System.currentTimeMillis();
        fix(me, 46.413, 8.117, "gps", now);
        fix(near, 46.443, 8.117, "gps", now);
        fix(far, 46.413, 9.117, "gps", now);
        open();
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Nils", row(0, R.id.name));
        assertEquals("3.3 km", row(0, R.id.dist));
        assertEquals("Fay", row(1, R.id.name));
        assertEquals("76.7 km", row(1, R.id.dist));
    }

    @Test
    public void friendOptionsReachTheServer() throws Exception {
        JSONObject sara = newUser("Sara");
        nils();
        // Sara lets Mia see her location, but Mia has not added her
        get(API + "addFriend/" + userId(sara) + "/" + me.getString("uid"));
        get(API + "allowLoc/" + userId(sara) + "/" + me.getString("uid"));
        open();
        // Sara shares her location with Mia, so she is listed beside Nils even though Mia never
        // added her.
        idleUntil(() -> list.getAdapter().getCount() == 2);

        AlertDialog d = options("Nils");
        ((Switch) d.findViewById(R.id.sw_loc)).setChecked(true);
        ((Switch) d.findViewById(R.id.sw_notif)).setChecked(false);
        // The switches write to the server, and the adapter's Friend fields update only after that
        // returns.
        idleUntil(() -> friend(0).shareLocation && !friend(0).notifyNewFlight);
        d.findViewById(R.id.showlocation).performClick();
        assertEquals(nils.getString("uid"), started(FriendMapActivity.class).getStringExtra("uid"));
        // From the options dialog, the neutral button opens the profile and the positive button
        // opens a chat titled with the friend's name.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(nils.getString("uid"), started(ProfileActivity.class).getStringExtra("uid"));
        options("Nils").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Nils", started(ChatActivity.class).getStringExtra("gname"));

        // Negative on Nils removes the friendship on the server. Negative on Sara only sets Sara's
        // sharing with Mia to "0", and the list drops to one row.
        options("Nils").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        options("Sara").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertNull(serverFriend(me, nils));
        assertEquals("0", serverFriend(sara, me).getString("loc"));
    }

    @Test
    public void shareAllAndUnshareAllSetEveryFriend() throws Exception {
        JSONObject fay = newUser("Fay");
        nils();
        befriend(me, fay);
        open();
        idleUntil(() -> list.getAdapter().getCount() == 2);
        // Both menu items ask for confirmation first. Each then writes loc "1" or "0" for every
        // friend on the server.
        menu(R.id.shareall).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> friend(0).shareLocation && friend(1).shareLocation);
        assertEquals("1", serverFriend(me, fay).getString("loc"));
        menu(R.id.unshareall).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !friend(0).shareLocation && !friend(1).shareLocation);
        assertEquals("0", serverFriend(me, nils).getString("loc"));
    }

    @Test
    public void clearLocationForgetsMyFixes() throws Exception {
        nils();
        fix(me, 46.413, 8.117, "gps", System.currentTimeMillis());
        fix(nils, 46.443, 8.117, "gps", System.currentTimeMillis());
        // Seeds the stored time of the last GPS fix, which clearing must remove so it reads back
        // as the -1 default.
        FlySafeHelper.savePrefLong(app, "last_loc2_gps", 1);
        open();
        idleUntil(() -> list.getAdapter().getCount() == 1 && friend(0).distanceValid);
        menu(R.id.clear);
        idleUntil(() -> !friend(0).distanceValid);
        // With no own fix, distances become invalid and the row hides its location line.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.where).getVisibility());
        assertEquals(-1, FlySafeHelper.getPrefLong(app, "last_loc2_gps", -1));
    }

    @Test
    public void sendMyLocationAfterSettingItByHandOnTheMap() throws Exception {
        open();
        menu(R.id.sendmyloc);
        // The simulated GPS fix places the single marker. Dragging it overrides the position that
        // is sent.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(46.413, 8.117));
        GoogleMap map = mapOf((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map));
        Marker fix = map.getMarkers().get(0);
        assertEquals(new LatLng(46.413, 8.117), fix.getPosition());
        map.dragMarker(fix, new LatLng(46.5, 8.2));
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a maps query with the comma URL-encoded as %2C.
        assertEquals("http://maps.google.com/maps?q=46.5%2C8.2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchPeopleAndAddAFriend() throws Exception {
        newUser("Quinn Quist");
        open();
        // no friends yet: the search opens by itself
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.query)).setText("Quinn Quist");
        ListView people = search.findViewById(R.id.friends);
        // Waits until the one result is both in the adapter and laid out, because the add button
        // is reached through getChildAt.
        idleUntil(() -> people.getAdapter().getCount() == 1 && people.getChildCount() == 1);
        people.getChildAt(0).findViewById(R.id.friend).performClick();
        // listed as a friend, and the search row no longer offers to add
        idleUntil(() -> list.getAdapter().getCount() == 1 && people.getChildAt(0).findViewById(R.id.friend).getVisibility() == View.GONE);
        assertEquals("Quinn Quist", row(0, R.id.name));
    }

    @Test
    public void inviteByPickingAContactSendsTheSms() throws Exception {
        Uri contact = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
        // The stub cursor returns the same number for any column of the picked contact.
        shadowOf(app.getContentResolver()).setCursor(contact, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return "+41790000009"; }
            public void close() { }
        });
        open();
        menu(R.id.invite).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult pick;
        while ((pick = shadowOf(main).getNextStartedActivityForResult()).requestCode != 41234) ;
        // Returning the contact URI triggers the invite SMS, which carries the invite text
        // followed by the sender's name.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+41790000009", sms.getDestinationAddress());
        assertEquals(main.getString(R.string.invite_sms) + " Mia", sms.getText());
    }

    @Test
    public void selectedFriendsAreShownOnOneMap() throws Exception {
        JSONObject fay = newUser("Fay");
        nils();
        befriend(me, fay);
        fix(nils, 46.443, 8.117, "gps", System.currentTimeMillis());
        fix(fay, 46.413, 9.117, "gps", System.currentTimeMillis());
        open();
        idleUntil(() -> list.getAdapter().getCount() == 2);
        // A long press starts selection on row 0 and a plain click adds row 1. The floating button
        // then opens one map with both friends.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        main.findViewById(R.id.fab).performClick();
        GoogleMap map = mapOf(Robolectric.buildActivity(FriendMapActivity.class, started(FriendMapActivity.class)).setup().get());
        Map<String, LatLng> pins = new HashMap<>();
        idleUntil(() -> {
            // Pins are keyed by marker title. Untitled markers are ignored until both friends'
            // pins are on the map.
            for (Marker m : map.getMarkers()) if (m.getTitle() != null) pins.put(m.getTitle(), m.getPosition());
            return pins.size() == 2;
        });
        assertEquals(new LatLng(46.443, 8.117), pins.get("Nils"));
        assertEquals(new LatLng(46.413, 9.117), pins.get("Fay"));

        // A push for Nils must move his existing pin.
        push(nils, 46.46, 8.13);
        idleUntil(() -> {
            for (Marker m : map.getMarkers()) if ("Nils".equals(m.getTitle())) return m.getPosition().equals(new LatLng(46.46, 8.13));
            return false;
        });
    }

    @Test
    public void friendsSortListedThenSharingThenNearestThenByName() throws Exception {
        FriendLocationAdapter a = new FriendLocationAdapter(app);
        // Rows listed in the friend list come before Eve, who only appears among the shared
        // locations. Cy comes first because loc 1 means sharing. Dan (5.0 km) comes before Ben
        // (9.0 km). Abe and Ada have no distance and are ordered by name, which gives "Cy Dan Ben
        // Abe Ada Eve".
        a.setFriendList(new JSONArray("[{fname:Ben,friend:1},{fname:Ada,friend:2},{fname:Cy,friend:3,loc:1},{fname:Dan,friend:4},{fname:Abe,friend:6}]"));
        a.setSharedLocations(new JSONArray("[{name:Dan,uid:4,distance:'5.0',bearing:10,age:0},"
                + "{name:Eve,uid:5,distance:'1.0',bearing:10,age:0},{name:Ben,uid:1,distance:'9.0',bearing:10,age:0}]"));
        a.getFilter().filter(null);
        // The filter publishes its result asynchronously, so the test waits for all six rows.
        idleUntil(() -> a.getCount() == 6);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 6; i++) order.append(a.getFriend(i).name).append(' ');
        assertEquals("Cy Dan Ben Abe Ada Eve ", order.toString());
    }

    static GoogleMap mapOf(SupportMapFragment f) {
        GoogleMap[] map = new GoogleMap[1];
        // The callback fires through the main looper. If idling does not deliver it, the result is
        // null.
        f.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The map of the fragment FriendMapActivity shows. */
    static GoogleMap mapOf(FragmentActivity a) {
        // On this screen the map fragment is a child of the fragment in flContent, not of the
        // activity.
        return mapOf((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.flContent).getChildFragmentManager().findFragmentById(R.id.map));
    }

    static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** FriendMapActivity with the extras the friends screen puts for Nils. */
    GoogleMap openMap() throws Exception {
        // The extras include the location key from the signed-in user's server row for Nils, taken
        // as the screen receives it.
        screen = Robolectric.buildActivity(FriendMapActivity.class, new Intent(app, FriendMapActivity.class).putExtra("uid", nils.getString("uid"))
                .putExtra("name", "Nils").putExtra("lockey", serverFriend(me, nils).getString("lockey")).putExtra("phone", "+41790000002")).setup().get();
        return mapOf(screen);
    }

    @Test
    public void friendMapShowsTheLastLocationAndFollowsIt() throws Exception {
        long now = System.currentTimeMillis();
        nils();
        fix(nils, 46.44, 8.11, "gps", now - 600000);
        // A 10-minute-old GPS fix and a 1-minute-old network fix. With the default GPS-only
        // setting, the marker shows the older fix.
        fix(nils, 46.45, 8.12, "network", now - 60000);
        GoogleMap map = openMap();
        idleUntil(() -> map.getMarkers().size() == 1);
        Marker m = map.getMarkers().get(0);
        assertEquals(new LatLng(46.44, 8.11), m.getPosition());
        // The snippet starts with the fix's altitude and speed, 1500 and 36.
        assertTrue(m.getSnippet().startsWith("1500m, 36 km/h"));
        assertEquals("Nils", screen.getTitle());

        shadowOf(screen).clickMenuItem(R.id.maptype);
        // Item 2 of the map-type list is satellite.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // any provider, not only gps: the newer network fix
        shadowOf(screen).clickMenuItem(R.id.provider);
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.sw_provider)).setChecked(false);
        // After turning the GPS-only switch off, a refresh picks the newer network fix.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idleUntil(() -> m.getPosition().equals(new LatLng(46.45, 8.12)));

        push(nils, 46.46, 8.13);
        idleUntil(() -> m.getPosition().equals(new LatLng(46.46, 8.13)));
        assertTrue(m.getSnippet().startsWith("1800m, 20 km/h"));

        // a fix with no push is polled a minute later
        fix(nils, 46.47, 8.14, "gps", System.currentTimeMillis());
        // Advancing the looper clock by one minute fires the periodic poll, which finds this fix
        // without any push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        idleUntil(() -> m.getPosition().equals(new LatLng(46.47, 8.14)));
        // None of these pushes may raise a notification.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** The friend posts a fix, and its push reaches this phone's messaging service. */
    static void push(JSONObject u, double lat, double lon) throws Exception {
        // The fix is posted first so the server agrees with the push. The push then carries its
        // own altitude (1800) and speed (20), which the marker snippet shows.
        fix(u, lat, lon, "gps", System.currentTimeMillis());
        Map<String, String> data = new HashMap<>();
        data.put("UID", u.getString("uid"));
        data.put("LAT", "" + lat);
        data.put("LON", "" + lon);
        // The push time is sent as UTC in "yyyy-MM-dd HH:mm:ss" form.
        data.put("TIME", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.now()));
        data.put("ALT", "1800");
        data.put("SPEED", "20");
        data.put("HEADING", "90.5");
        data.put("ACCURACY", "12.5");
        Robolectric.setupService(ChatMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
    }

    /** The text reaches Nils's phone (his user and friend list as the app keeps them). */
    void onNilsPhone(String sms) throws Exception {
        // Replacing the stored user and friend cache makes the app act as Nils's phone for the
        // incoming text.
        LocationPrefs.putPref(app, "user", nils.toString());
        LocationPrefs.putPref(app, "cache_friends_json_v1", get(API + "friends/" + userId(nils)));
        // Status 0 marks the retrieved SMS as a success.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(0))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        idle();
    }

    /** Whether Mia got the answer: a maps link to Nils's fix at 46.47,8.14. */
    boolean answered() {
        idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Clearing after each read means the next check sees only a newly sent reply.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The reply must go to the phone stored at sign-in and end with the maps query for
        // 46.47,8.14.
        return sms != null && sms.getDestinationAddress().equals("+41790000001") && sms.getText().endsWith("maps?q=46.47%2C8.14");
    }

    @Test
    public void askingByTextIsAnsweredByTheFriendsPhone() throws Exception {
        nils();
        openMap();
        shadowOf(screen).clickMenuItem(R.id.sms_gps);
        Intent sms;
        while (!Intent.ACTION_VIEW.equals((sms = shadowOf(screen).getNextStartedActivity()).getAction())) ;
        assertEquals("sms:+41790000002", sms.getDataString());
        onNilsPhone(sms.getStringExtra("sms_body"));
        // No location is known yet, so nothing is sent. The simulated fix then triggers the reply.
        assertFalse(answered());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(46.47, 8.14));
        assertTrue(answered());
    }

    boolean ask(String request) throws Exception {
        // Wraps a request in the text form the SMS handling expects, with the asker's number
        // first.
        onNilsPhone("<#> +41790000001 " + request + " LastKnownLocation 0qgXwnSWj2t");
        return answered();
    }

    @Test
    public void smsRequestsAreAnsweredByTheRules() throws Exception {
        nils();
        // A last-known GPS fix lets the answer be sent at once.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(46.47, 8.14));
        LocationPrefs.putPref(app, "random_app_code", "k3y");
        // A request carrying the stored app code is answered, and a wrong code is not.
        assertTrue(ask("!FlySafe k3y"));
        assertFalse(ask("!FlySafe k4y"));

        // A friend's uid and location key are accepted, but the same key with "x" added is
        // refused.
        String mia = "#FlySafe " + me.getString("uid") + " " + serverFriend(nils, me).getString("lockey");
        assertTrue(ask(mia));
        assertFalse(ask(mia + "x"));
        // Olaf is Nils's friend, but Nils doesn't share his location with him
        JSONObject olaf = newUser("Olaf");
        get(API + "addFriend/" + userId(nils) + "/" + olaf.getString("uid"));
        // Olaf has no allowLoc grant from Nils, so a correct key still gets no answer.
        assertFalse(ask("#FlySafe " + olaf.getString("uid") + " " + serverFriend(nils, olaf).getString("lockey")));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        // While roaming, replies are sent only when this preference allows them.
        FlySafeHelper.savePrefBool(app, "pref_sms_roaming", false);
        assertFalse(ask(mia));
        FlySafeHelper.savePrefBool(app, "pref_sms_roaming", true);
        assertTrue(ask(mia));
    }
}
