package app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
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
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import app.chat.FlySafeHelper;
import app.model.Friend;
import app.model.Person;

/** The friends screen (drawer "Friends") on friends made on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    static final String API = "https://api.example/mobile/";
    JSONObject me;
    MainActivity main;
    ListView list;

    @Before
    public void signIn() throws Exception {
        System.out.println("TS " + System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        me = ServerFixture.signIn(app, "Mia");
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** a and b list each other; b lets a see its location. */
    static void befriend(JSONObject a, JSONObject b) throws Exception {
        ServerFixture.get(API + "addFriend/" + ServerFixture.userId(a) + "/" + b.getString("uid"));
        ServerFixture.get(API + "addFriend/" + ServerFixture.userId(b) + "/" + a.getString("uid"));
        ServerFixture.get(API + "allowLoc/" + ServerFixture.userId(b) + "/" + a.getString("uid"));
    }

    /** A fix posted as the app's FlySafeHelper.recordLocation posts it. */
    static void fix(JSONObject u, double lat, double lon, String track, long time) throws Exception {
        JSONObject l = new JSONObject().put("id", ServerFixture.userId(u)).put("lat", "" + lat).put("lon", "" + lon)
                .put("accuracy", "20").put("alt", "1500").put("speed", "36").put("heading", "90")
                .put("time", "" + time).put("track", track + " robolectric").put("friends", "true");
        ServerFixture.post("https://sites.example/mobile/loc/", "data=" + URLEncoder.encode(new JSONArray().put(l).toString(), "UTF-8"));
    }

    void open() throws Exception {
        // the drawer item chosen last ("Friends") opens again at start
        FlySafeHelper.savePrefInt(RuntimeEnvironment.getApplication(), "current_nav_item", R.id.nav_friends);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("T0b " + System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        list = main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView().findViewById(R.id.list);
    }

    String row(int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void friendsAreListedByDistanceFromTheirPostedLocations() throws Exception {
        JSONObject near = ServerFixture.newUser("Nils"), far = ServerFixture.newUser("Fay"), away = ServerFixture.newUser("Olaf");
        befriend(me, near);
        befriend(me, far);
        befriend(me, away);
        long now = System.currentTimeMillis();
        fix(me, 46.413, 8.117, "gps", now);
        fix(near, 46.443, 8.117, "gps", now);
        fix(far, 46.413, 9.117, "gps", now);
        System.out.println("T0 " + System.currentTimeMillis());
        open();
        System.out.println("T1 " + System.currentTimeMillis());
        try { ServerFixture.idleUntil(() -> list.getAdapter().getCount() == 3); } finally { System.out.println("T2 " + System.currentTimeMillis() + " COUNT " + list.getAdapter().getCount()); }
        assertEquals("Nils", row(0, R.id.name));
        assertEquals("3.3 km", row(0, R.id.dist));
        assertEquals("Fay", row(1, R.id.name));
        assertEquals("76.7 km", row(1, R.id.dist));
        assertEquals("Olaf", row(2, R.id.name));
    }

    int indexOf(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (((Person) list.getAdapter().getItem(i)).name.equals(name)) return i;
        return -1;
    }

    AlertDialog options(String name) {
        int i = indexOf(name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next screen the app opened (permission requests are passed over). */
    Intent started(Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        ServerFixture.idleUntil(() -> {
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    static JSONObject serverFriend(JSONObject of, JSONObject friend) throws Exception {
        JSONArray a = new JSONArray(ServerFixture.get(API + "friends/" + ServerFixture.userId(of)));
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("friend").equals(friend.getString("uid"))) return a.getJSONObject(i);
        return null;
    }

    @Test
    public void friendOptionsReachTheServer() throws Exception {
        JSONObject nils = ServerFixture.newUser("Nils"), sara = ServerFixture.newUser("Sara");
        befriend(me, nils);
        // Sara lets Mia see her location, but Mia has not added her
        ServerFixture.get(API + "addFriend/" + ServerFixture.userId(sara) + "/" + me.getString("uid"));
        ServerFixture.get(API + "allowLoc/" + ServerFixture.userId(sara) + "/" + me.getString("uid"));
        open();
        ServerFixture.idleUntil(() -> list.getAdapter().getCount() == 2);

        AlertDialog d = options("Nils");
        ((Switch) d.findViewById(R.id.sw_loc)).setChecked(true);
        ((Switch) d.findViewById(R.id.sw_notif)).setChecked(false);
        ServerFixture.idleUntil(() -> {
            try {
                JSONObject f = serverFriend(me, nils);
                return f.getString("loc").equals("1") && f.getString("new_flight_notif").equals("0");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        d.findViewById(R.id.showlocation).performClick();
        Intent map = started(FriendMapActivity.class);
        assertEquals(nils.getString("uid"), map.getStringExtra("uid"));
        assertEquals("Nils", map.getStringExtra("name"));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(nils.getString("uid"), started(ProfileActivity.class).getStringExtra("uid"));

        options("Nils").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Nils", started(ChatActivity.class).getStringExtra("gname"));

        options("Nils").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        options("Sara").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServerFixture.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(null, serverFriend(me, nils));
        assertEquals("0", serverFriend(sara, me).getString("loc"));
    }

    AlertDialog menu(int item) {
        shadowOf(main).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareAllAndUnshareAllSetEveryFriend() throws Exception {
        JSONObject nils = ServerFixture.newUser("Nils"), fay = ServerFixture.newUser("Fay");
        befriend(me, nils);
        befriend(me, fay);
        open();
        ServerFixture.idleUntil(() -> list.getAdapter().getCount() == 2);
        menu(R.id.shareall).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerFixture.idleUntil(() -> ((Friend) list.getAdapter().getItem(0)).shareLocation && ((Friend) list.getAdapter().getItem(1)).shareLocation);
        assertEquals("1", serverFriend(me, fay).getString("loc"));
        menu(R.id.unshareall).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerFixture.idleUntil(() -> !((Friend) list.getAdapter().getItem(0)).shareLocation && !((Friend) list.getAdapter().getItem(1)).shareLocation);
        assertEquals("0", serverFriend(me, nils).getString("loc"));
    }

    @Test
    public void clearLocationForgetsMyFixes() throws Exception {
        JSONObject nils = ServerFixture.newUser("Nils");
        befriend(me, nils);
        fix(me, 46.413, 8.117, "gps", System.currentTimeMillis());
        fix(nils, 46.443, 8.117, "gps", System.currentTimeMillis());
        FlySafeHelper.savePrefLong(RuntimeEnvironment.getApplication(), "last_loc2_gps", 1);
        open();
        ServerFixture.idleUntil(() -> list.getAdapter().getCount() == 1 && ((Friend) list.getAdapter().getItem(0)).distanceValid);
        menu(R.id.clear);
        ServerFixture.idleUntil(() -> !((Friend) list.getAdapter().getItem(0)).distanceValid);
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.where).getVisibility());
        assertEquals(-1, FlySafeHelper.getPrefLong(RuntimeEnvironment.getApplication(), "last_loc2_gps", -1));
    }

    /** Sends my location from the sharer dialog; returns the text handed to other apps. */
    String sendMyLocation(double[] dragTo) throws Exception {
        open();
        menu(R.id.sendmyloc);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(46.413);
        l.setLongitude(8.117);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        if (dragTo != null) {
            GoogleMap[] map = new GoogleMap[1];
            ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
            shadowOf(Looper.getMainLooper()).idle();
            map[0].dragMarker(map[0].getMarkers().get(0), new LatLng(dragTo[0], dragTo[1]));
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sendMyLocationSharesTheFix() throws Exception {
        assertEquals("http://maps.google.com/maps?q=46.413%2C8.117", sendMyLocation(null));
    }

    @Test
    public void locationSetByHandOnTheMapIsShared() throws Exception {
        assertEquals("http://maps.google.com/maps?q=46.5%2C8.2", sendMyLocation(new double[]{46.5, 8.2}));
    }

    @Test
    public void searchPeopleAndAddAFriend() throws Exception {
        JSONObject quist = ServerFixture.newUser("Quinn Quist");
        open();
        ServerFixture.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.query)).setText("Quist");
        ListView people = search.findViewById(R.id.friends);
        ServerFixture.idleUntil(() -> people.getAdapter().getCount() == 1);
        View row = people.getAdapter().getView(0, null, people);
        assertEquals("Quinn Quist", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.friend).performClick();
        ServerFixture.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Quinn Quist", row(0, R.id.name));
        assertEquals(View.GONE, people.getChildAt(0).findViewById(R.id.friend).getVisibility());
        assertTrue(serverFriend(me, quist) != null);
    }
}
