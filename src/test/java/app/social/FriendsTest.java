package app.social;

import static com.rentatec.xcglobesites.ServerFixture.get;
import static com.rentatec.xcglobesites.ServerFixture.idleUntil;
import static com.rentatec.xcglobesites.ServerFixture.newUser;
import static com.rentatec.xcglobesites.ServerFixture.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.ChatActivity;
import com.rentatec.xcglobesites.activity.FriendMapActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.ProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.adapter.FriendAdapter2;
import app.chat.FlySafeHelper;
import app.model.Friend;

/** The friends screen (drawer "Friends") on friends made on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    static final String API = "https://api.example/mobile/";
    final Application app = RuntimeEnvironment.getApplication();
    JSONObject me;
    MainActivity main;
    ListView list;

    @Before
    public void signIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        me = ServerFixture.signIn(app, "Mia");
    }

    /** a and b list each other; b lets a see its location. */
    static void befriend(JSONObject a, JSONObject b) throws Exception {
        get(API + "addFriend/" + userId(a) + "/" + b.getString("uid"));
        get(API + "addFriend/" + userId(b) + "/" + a.getString("uid"));
        get(API + "allowLoc/" + userId(b) + "/" + a.getString("uid"));
    }

    /** A fix posted as the app's FlySafeHelper.recordLocation posts it. */
    static void fix(JSONObject u, double lat, double lon, String track, long time) throws Exception {
        JSONObject l = new JSONObject().put("id", userId(u)).put("lat", "" + lat).put("lon", "" + lon).put("accuracy", "20").put("alt", "1500")
                .put("speed", "36").put("heading", "90").put("time", "" + time).put("track", track + " robolectric").put("friends", "true");
        ServerFixture.post("https://sites.example/mobile/loc/", "data=" + URLEncoder.encode(new JSONArray().put(l).toString(), "UTF-8"));
    }

    static JSONObject serverFriend(JSONObject of, JSONObject friend) throws Exception {
        JSONArray a = new JSONArray(get(API + "friends/" + userId(of)));
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("friend").equals(friend.getString("uid"))) return a.getJSONObject(i);
        return null;
    }

    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_friends, 0);
        shadowOf(Looper.getMainLooper()).idle();
        list = main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView().findViewById(R.id.list);
    }

    Friend friend(int i) {
        return (Friend) list.getAdapter().getItem(i);
    }

    String row(int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    AlertDialog options(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (friend(i).name.equals(name)) list.performItemClick(list.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    AlertDialog menu(int item) {
        shadowOf(main).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next screen the app opened (permission requests are passed over). */
    Intent started(Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) if (screen.getName().equals(i.getComponent().getClassName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void friendsAreListedByDistanceFromTheirPostedLocations() throws Exception {
        JSONObject near = newUser("Nils"), far = newUser("Fay"), away = newUser("Olaf");
        befriend(me, near);
        befriend(me, far);
        befriend(me, away);
        long now = System.currentTimeMillis();
        fix(me, 46.413, 8.117, "gps", now);
        fix(near, 46.443, 8.117, "gps", now);
        fix(far, 46.413, 9.117, "gps", now);
        open();
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Nils", row(0, R.id.name));
        assertEquals("3.3 km", row(0, R.id.dist));
        assertEquals("Fay", row(1, R.id.name));
        assertEquals("76.7 km", row(1, R.id.dist));
        assertEquals("Olaf", row(2, R.id.name));
    }

    @Test
    public void friendOptionsReachTheServer() throws Exception {
        JSONObject nils = newUser("Nils"), sara = newUser("Sara");
        befriend(me, nils);
        // Sara lets Mia see her location, but Mia has not added her
        get(API + "addFriend/" + userId(sara) + "/" + me.getString("uid"));
        get(API + "allowLoc/" + userId(sara) + "/" + me.getString("uid"));
        open();
        idleUntil(() -> list.getAdapter().getCount() == 2);

        AlertDialog d = options("Nils");
        ((Switch) d.findViewById(R.id.sw_loc)).setChecked(true);
        ((Switch) d.findViewById(R.id.sw_notif)).setChecked(false);
        idleUntil(() -> friend(0).shareLocation && !friend(0).notifyNewFlight);
        assertEquals("0", serverFriend(me, nils).getString("new_flight_notif"));
        d.findViewById(R.id.showlocation).performClick();
        assertEquals(nils.getString("uid"), started(FriendMapActivity.class).getStringExtra("uid"));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(nils.getString("uid"), started(ProfileActivity.class).getStringExtra("uid"));
        options("Nils").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Nils", started(ChatActivity.class).getStringExtra("gname"));

        options("Nils").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        options("Sara").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertNull(serverFriend(me, nils));
        assertEquals("0", serverFriend(sara, me).getString("loc"));
    }

    @Test
    public void shareAllAndUnshareAllSetEveryFriend() throws Exception {
        JSONObject nils = newUser("Nils"), fay = newUser("Fay");
        befriend(me, nils);
        befriend(me, fay);
        open();
        idleUntil(() -> list.getAdapter().getCount() == 2);
        menu(R.id.shareall).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> friend(0).shareLocation && friend(1).shareLocation);
        assertEquals("1", serverFriend(me, fay).getString("loc"));
        menu(R.id.unshareall).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !friend(0).shareLocation && !friend(1).shareLocation);
        assertEquals("0", serverFriend(me, nils).getString("loc"));
    }

    @Test
    public void clearLocationForgetsMyFixes() throws Exception {
        befriend(me, newUser("Nils"));
        fix(me, 46.413, 8.117, "gps", System.currentTimeMillis());
        FlySafeHelper.savePrefLong(app, "last_loc2_gps", 1);
        open();
        idleUntil(() -> list.getAdapter().getCount() == 1 && friend(0).distanceValid);
        menu(R.id.clear);
        idleUntil(() -> !friend(0).distanceValid);
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.where).getVisibility());
        assertEquals(-1, FlySafeHelper.getPrefLong(app, "last_loc2_gps", -1));
    }

    @Test
    public void sendMyLocationAfterSettingItByHandOnTheMap() throws Exception {
        open();
        menu(R.id.sendmyloc);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(FriendMapTest.at(46.413, 8.117));
        GoogleMap map = FriendMapTest.mapOf((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map));
        Marker fix = map.getMarkers().get(0);
        assertEquals(new LatLng(46.413, 8.117), fix.getPosition());
        map.dragMarker(fix, new LatLng(46.5, 8.2));
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://maps.google.com/maps?q=46.5%2C8.2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchPeopleAndAddAFriend() throws Exception {
        JSONObject quist = newUser("Quinn Quist");
        open();
        // no friends yet: the search opens by itself
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.query)).setText("Quist");
        ListView people = search.findViewById(R.id.friends);
        idleUntil(() -> people.getAdapter().getCount() == 1 && people.getChildCount() == 1);
        assertEquals("Quinn Quist", ((TextView) people.getChildAt(0).findViewById(R.id.name)).getText().toString());
        people.getChildAt(0).findViewById(R.id.friend).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Quinn Quist", row(0, R.id.name));
        assertEquals(View.GONE, people.getChildAt(0).findViewById(R.id.friend).getVisibility());
        assertNotNull(serverFriend(me, quist));
    }

    /** The phone book: every contact picked has this number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER});
            c.addRow(new Object[]{"+41790000009"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void inviteByPickingAContactSendsTheSms() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, Phone.CONTENT_URI.getAuthority());
        open();
        menu(R.id.invite).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick;
        while ((pick = shadowOf(main).getNextStartedActivityForResult()).requestCode != 41234) ;
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+41790000009", sms.getDestinationAddress());
        assertEquals(main.getString(R.string.invite_sms) + " Mia", sms.getText());
    }

    @Test
    public void selectedFriendsAreShownOnOneMap() throws Exception {
        JSONObject nils = newUser("Nils"), fay = newUser("Fay");
        befriend(me, nils);
        befriend(me, fay);
        fix(nils, 46.443, 8.117, "gps", System.currentTimeMillis());
        fix(fay, 46.413, 9.117, "gps", System.currentTimeMillis());
        open();
        idleUntil(() -> list.getAdapter().getCount() == 2);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        main.findViewById(R.id.fab).performClick();
        GoogleMap map = FriendMapTest.mapOf(Robolectric.buildActivity(FriendMapActivity.class, started(FriendMapActivity.class)).setup().get());
        Map<String, LatLng> pins = new HashMap<>();
        idleUntil(() -> {
            for (Marker m : map.getMarkers()) if (m.getTitle() != null) pins.put(m.getTitle(), m.getPosition());
            return pins.size() == 2;
        });
        assertEquals(new LatLng(46.443, 8.117), pins.get("Nils"));
        assertEquals(new LatLng(46.413, 9.117), pins.get("Fay"));
    }

    @Test
    public void friendsSortListedThenSharingThenNearestThenByName() throws Exception {
        FriendAdapter2 a = new FriendAdapter2(app);
        a.setFriends2(new JSONArray("[{fname:Ben,friend:1},{fname:Ada,friend:2},{fname:Cy,friend:3,loc:1},{fname:Dan,friend:4},{fname:Abe,friend:6}]"));
        a.setSharedLocations(new JSONArray("[{name:Dan,uid:4,distance:'5.0',bearing:10,age:0},"
                + "{name:Eve,uid:5,distance:'1.0',bearing:10,age:0},{name:Ben,uid:1,distance:'9.0',bearing:10,age:0}]"));
        a.getFilter().filter(null);
        idleUntil(() -> a.getCount() == 6);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 6; i++) order.append(a.getFriend(i).name).append(' ');
        assertEquals("Cy Dan Ben Abe Ada Eve ", order.toString());
    }
}
