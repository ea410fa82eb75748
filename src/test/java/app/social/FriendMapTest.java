package app.social;

import static app.social.FriendsTest.API;
import static app.social.FriendsTest.befriend;
import static app.social.FriendsTest.fix;
import static app.social.FriendsTest.serverFriend;
import static com.rentatec.xcglobesites.ServerFixture.idleUntil;
import static com.rentatec.xcglobesites.ServerFixture.newUser;
import static com.rentatec.xcglobesites.ServerFixture.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.FriendMapActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;

/** A friend's location on the map (FriendMapActivity), and asking for it by SMS. */
@RunWith(RobolectricTestRunner.class)
public class FriendMapTest {

    final Application app = RuntimeEnvironment.getApplication();
    JSONObject me, nils;
    FragmentActivity screen;

    @Before
    public void friends() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        me = phone(ServerFixture.signIn(app, "Mia"), "+41790000001");
        LocationPrefs.putPref(app, "user", me.toString());
        nils = phone(newUser("Nils"), "+41790000002");
        befriend(me, nils);
    }

    /** The phone number saved with the profile editor's call. */
    static JSONObject phone(JSONObject u, String phone) throws Exception {
        return new JSONObject(ServerFixture.post("https://skytrack.example/profile/edit/" + userId(u), "phone=" + phone.replace("+", "%2B")));
    }

    static GoogleMap mapOf(SupportMapFragment f) {
        GoogleMap[] map = new GoogleMap[1];
        f.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The map of the fragment FriendMapActivity shows. */
    static GoogleMap mapOf(FragmentActivity a) {
        return mapOf((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.flContent).getChildFragmentManager().findFragmentById(R.id.map));
    }

    static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** FriendMapActivity with the extras the friends screen puts for one friend. */
    GoogleMap open() throws Exception {
        screen = Robolectric.buildActivity(FriendMapActivity.class, new Intent(app, FriendMapActivity.class).putExtra("uid", nils.getString("uid"))
                .putExtra("name", "Nils").putExtra("lockey", serverFriend(me, nils).getString("lockey")).putExtra("phone", nils.getString("phone"))).setup().get();
        return mapOf(screen);
    }

    @Test
    public void friendMapShowsTheLastLocationAndFollowsIt() throws Exception {
        long now = System.currentTimeMillis();
        fix(nils, 46.44, 8.11, "gps", now - 600000);
        fix(nils, 46.45, 8.12, "network", now - 60000);
        GoogleMap map = open();
        idleUntil(() -> map.getMarkers().size() == 1);
        Marker m = map.getMarkers().get(0);
        assertEquals(new LatLng(46.44, 8.11), m.getPosition());
        assertTrue(m.getSnippet().startsWith("1500m, 36 km/h"));
        assertEquals("Nils", screen.getTitle());

        shadowOf(screen).clickMenuItem(R.id.maptype);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // any provider, not only gps: the newer network fix
        shadowOf(screen).clickMenuItem(R.id.provider);
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.sw_provider)).setChecked(false);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idleUntil(() -> m.getPosition().equals(new LatLng(46.45, 8.12)));

        String time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.now());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("location").putExtra("UID", nils.getString("uid"))
                .putExtra("LAT", 46.46).putExtra("LON", 8.13).putExtra("TIME", time).putExtra("ALT", 1800).putExtra("SPEED", 20));
        idleUntil(() -> m.getPosition().equals(new LatLng(46.46, 8.13)));
        assertTrue(m.getSnippet().startsWith("1800m, 20 km/h"));
    }

    /** The text reaches Nils's phone (his user and friend list as the app keeps them). */
    void onNilsPhone(String sms) throws Exception {
        LocationPrefs.putPref(app, "user", nils.toString());
        LocationPrefs.putPref(app, "cache_friends_json_v1", ServerFixture.get(API + "friends/" + userId(nils)));
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(0))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether Mia got the answer: a maps link to Nils's fix at 46.47,8.14. */
    boolean answered() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        return sms != null && sms.getDestinationAddress().equals("+41790000001") && sms.getText().equals("http://maps.google.com/maps?q=46.47%2C8.14");
    }

    @Test
    public void askingByTextIsAnsweredByTheFriendsPhone() throws Exception {
        fix(nils, 46.44, 8.11, "gps", System.currentTimeMillis());
        open();
        shadowOf(screen).clickMenuItem(R.id.sms_gps);
        Intent sms;
        while (!Intent.ACTION_VIEW.equals((sms = shadowOf(screen).getNextStartedActivity()).getAction())) ;
        assertEquals("sms:+41790000002", sms.getDataString());
        onNilsPhone(sms.getStringExtra("sms_body"));
        assertFalse(answered());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(46.47, 8.14));
        assertTrue(answered());
    }

    boolean ask(String request) throws Exception {
        onNilsPhone("<#> +41790000001 " + request + " LastKnownLocation 0qgXwnSWj2t");
        return answered();
    }

    @Test
    public void smsRequestsAreAnsweredByTheRules() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(46.47, 8.14));
        LocationPrefs.putPref(app, "random_app_code", "k3y");
        assertTrue(ask("!FlySafe k3y"));
        assertFalse(ask("!FlySafe k4y"));

        String mia = "#FlySafe " + me.getString("uid") + " " + serverFriend(nils, me).getString("lockey");
        assertTrue(ask(mia));
        assertFalse(ask(mia + "x"));
        // Olaf is Nils's friend, but Nils doesn't share his location with him
        JSONObject olaf = newUser("Olaf");
        ServerFixture.get(API + "addFriend/" + userId(nils) + "/" + olaf.getString("uid"));
        assertFalse(ask("#FlySafe " + olaf.getString("uid") + " " + serverFriend(nils, olaf).getString("lockey")));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        FlySafeHelper.savePrefBool(app, "pref_sms_roaming", false);
        assertFalse(ask(mia));
        FlySafeHelper.savePrefBool(app, "pref_sms_roaming", true);
        assertTrue(ask(mia));
    }
}
