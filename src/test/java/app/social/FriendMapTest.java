package app.social;

import static app.social.FriendsTest.befriend;
import static app.social.FriendsTest.fix;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;

/** A friend's location on the map (FriendMapActivity) and asking for it by SMS. */
@RunWith(RobolectricTestRunner.class)
public class FriendMapTest {

    final Application APP = RuntimeEnvironment.getApplication();
    JSONObject me, nils;
    FragmentActivity screen;

    @Before
    public void friends() throws Exception {
        shadowOf(APP).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        me = phone(ServerFixture.signIn(APP, "Mia"), "+41790000001");
        LocationPrefs.putPref(APP, "user", me.toString());
        nils = phone(ServerFixture.newUser("Nils"), "+41790000002");
        befriend(me, nils);
    }

    /** The phone number saved with the profile editor's call. */
    static JSONObject phone(JSONObject u, String phone) throws Exception {
        return new JSONObject(ServerFixture.post("https://skytrack.example/profile/edit/" + ServerFixture.userId(u), "phone=" + phone.replace("+", "%2B")));
    }

    /** The map of the fragment FriendMapActivity shows. */
    static GoogleMap mapOf(FragmentActivity a) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.flContent).getChildFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** FriendMapActivity as the friends screen opens it for one friend. */
    GoogleMap open() throws Exception {
        Intent i = new Intent(APP, FriendMapActivity.class).putExtra("uid", nils.getString("uid")).putExtra("name", "Nils")
                .putExtra("lockey", FriendsTest.serverFriend(me, nils).getString("lockey")).putExtra("phone", nils.getString("phone"));
        screen = Robolectric.buildActivity(FriendMapActivity.class, i).setup().get();
        return mapOf(screen);
    }

    static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    @Test
    public void friendMapShowsTheLastLocationAndFollowsIt() throws Exception {
        long now = System.currentTimeMillis();
        fix(nils, 46.44, 8.11, "gps", now - 600000);
        fix(nils, 46.45, 8.12, "network", now - 60000);
        GoogleMap map = open();
        ServerFixture.idleUntil(() -> map.getMarkers().size() == 1);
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
        ServerFixture.idleUntil(() -> m.getPosition().equals(new LatLng(46.45, 8.12)));

        LocalBroadcastManager.getInstance(APP).sendBroadcast(new Intent("location").putExtra("UID", nils.getString("uid"))
                .putExtra("LAT", 46.46).putExtra("LON", 8.13).putExtra("TIME", utc(now)).putExtra("ALT", 1800).putExtra("SPEED", 20));
        ServerFixture.idleUntil(() -> m.getPosition().equals(new LatLng(46.46, 8.13)));
        assertTrue(m.getSnippet().startsWith("1800m, 20 km/h"));
    }

    @Test
    public void askingByTextIsAnsweredByTheFriendsPhone() throws Exception {
        fix(nils, 46.44, 8.11, "gps", System.currentTimeMillis());
        open();
        shadowOf(screen).clickMenuItem(R.id.sms_gps);
        Intent sms;
        while (!Intent.ACTION_VIEW.equals((sms = shadowOf(screen).getNextStartedActivity()).getAction())) ;
        assertEquals("sms:+41790000002", sms.getDataString());
        String text = sms.getStringExtra("sms_body");

        // Nils's phone, with his friend list as the app keeps it
        onNilsPhone();
        APP.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(0))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text));
        shadowOf(Looper.getMainLooper()).idle();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(46.47);
        l.setLongitude(8.14);
        shadowOf((LocationManager) APP.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+41790000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("http://maps.google.com/maps?q=46.47%2C8.14", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    /** Nils's phone gets the text; whether it answered the sender (+41790000001) with a location. */
    boolean answered(String text) {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        APP.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(0))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> +41790000001 " + text + " 0qgXwnSWj2t"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sms != null && sms.getDestinationAddress().equals("+41790000001") && sms.getText().endsWith("46.47%2C8.14");
    }

    void onNilsPhone() throws Exception {
        LocationPrefs.putPref(APP, "user", nils.toString());
        LocationPrefs.putPref(APP, "cache_friends_json_v1", ServerFixture.get(FriendsTest.API + "friends/" + ServerFixture.userId(nils)));
    }

    @Test
    public void smsRequestsAreAnsweredByTheRules() throws Exception {
        onNilsPhone();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(46.47);
        l.setLongitude(8.14);
        shadowOf((LocationManager) APP.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        String uid = me.getString("uid"), lockey = FriendsTest.serverFriend(nils, me).getString("lockey");
        JSONObject olaf = ServerFixture.newUser("Olaf");
        ServerFixture.get(FriendsTest.API + "addFriend/" + ServerFixture.userId(nils) + "/" + olaf.getString("uid"));
        onNilsPhone();

        LocationPrefs.putPref(APP, "random_app_code", "k3y");
        assertTrue(answered("!FlySafe k3y LastKnownLocation"));
        assertFalse(answered("!FlySafe k4y LastKnownLocation"));

        assertTrue(answered("#FlySafe " + uid + " " + lockey + " LastKnownLocation"));
        assertFalse(answered("#FlySafe " + uid + " x" + lockey + " LastKnownLocation"));
        // Olaf is Nils's friend, but Nils doesn't share his location with him
        assertFalse(answered("#FlySafe " + olaf.getString("uid") + " " + FriendsTest.serverFriend(nils, olaf).getString("lockey") + " LastKnownLocation"));

        shadowOf((TelephonyManager) APP.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        FlySafeHelper.savePrefBool(APP, "pref_sms_roaming", false);
        assertFalse(answered("#FlySafe " + uid + " " + lockey + " LastKnownLocation"));
        FlySafeHelper.savePrefBool(APP, "pref_sms_roaming", true);
        assertTrue(answered("#FlySafe " + uid + " " + lockey + " LastKnownLocation"));
    }
}
