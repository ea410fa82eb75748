/*
 * Robolectric tests of the map screen, run against the fixture server. startMap signs a user in
 * and seeds the saved camera before building MainActivity, and map pulls the GoogleMap out of the
 * content fragment. marker, sites and awaitSites poll that map's markers while the looper idles,
 * because markers arrive asynchronously. back mimics a trip to the settings screen by pausing,
 * writing typed prefs and resuming. Each test then changes filters, taps markers or menu items,
 * and checks markers, overlays, camera, prefs or started intents.
 */
package app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.MapSettingsActivity;
import com.rentatec.xcglobesites.activity.SiteActivity;
import com.rentatec.xcglobesites.activity.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.chat.FlySafeHelper;

@RunWith(RobolectricTestRunner.class)
public class MapTrackFragmentTest {

    /**
     * The twelve site titles, in sorted order, that appear when no filter hides any; sites() also
     * sorts, so this list compares directly with its result.
     */
    private static final List<String> ALL = Arrays.asList("Annecy Col de la Forclaz", "Bassano Monte Grappa",
            "Chamonix Planpraz", "Doussard landing", "Fiesch Kuehboden", "Fiesch landing", "Greifenburg Emberger Alm",
            "Grindelwald First", "Koessen Unterberg", "Neustift Elfer", "Semonzo landing", "Tolmin Kobala");

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A signed-in user opens the app; the map restores the camera it saved last (centre, zoom). */
    public static ActivityController<MainActivity> startMap(String name, float lat, float lon, float zoom) throws Exception {
        // The camera prefs are written before the activity is built because setup runs the full
        // create, start and resume cycle, and the map restores its camera during it.
        Context ctx = RuntimeEnvironment.getApplication();
        ServerFixture.signIn(ctx, name);
        FlySafeHelper.savePrefFloat(ctx, "mapViewZoom", zoom);
        FlySafeHelper.savePrefFloat(ctx, "mapViewLat", lat);
        FlySafeHelper.savePrefFloat(ctx, "mapViewLon", lon);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static GoogleMap map(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        // getMapAsync delivers the map through a callback, which the one-element array captures;
        // idling the main looper lets that callback run, and if it never runs this returns null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static Marker marker(GoogleMap map, String title) throws InterruptedException {
        Marker[] found = new Marker[1];
        ServerFixture.idleUntil(() -> {
            // Polling continues until a marker with exactly this title exists; if several share
            // the title, the last one in getMarkers order is kept.
            for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    /** Titles of the site markers, sorted (stations and live tracks of other tests left out). */
    static List<String> sites(GoogleMap map) {
        List<String> l = new ArrayList<>();
        // A marker counts as a site when its snippet contains "»" or "landings here" anywhere,
        // with (?s) letting the dot cross newlines. So "2450 flights »\nAltitude…" and "310
        // landings here" match, while a wind station's "Direction: S\n…" and a live track's
        // snippet do not.
        for (Marker m : map.getMarkers()) if (m.getSnippet() != null && m.getSnippet().matches("(?s).*(»|landings here).*")) l.add(m.getTitle());
        Collections.sort(l);
        return l;
    }

    static void awaitSites(GoogleMap map, String... titles) throws InterruptedException {
        List<String> want = Arrays.asList(titles);
        try {
            // The finally assertion runs even when waiting gives up with an exception, so a
            // failure reports expected against actual titles; that assertion error then replaces
            // the waiting exception.
            ServerFixture.idleUntil(() -> sites(map).equals(want));
        } finally {
            assertEquals(want, sites(map));
        }
    }

    /** Saves prefs as the settings screen does (by type) and comes back to the map. */
    private void back(ActivityController<MainActivity> c, Object... kv) {
        // Pausing before the writes and resuming after mirrors leaving for settings and returning,
        // which is when the following awaitSites calls expect the map to reflect the new values.
        c.pause();
        // Arguments are key then value. Boolean values go to savePrefBool and anything else is
        // cast to Integer, so a float or string value, or an odd-length list, throws. Stored prefs
        // persist between calls, so each call changes only the keys it names.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Boolean) FlySafeHelper.savePrefBool(ctx, (String) kv[i], (Boolean) kv[i + 1]);
            else FlySafeHelper.savePrefInt(ctx, (String) kv[i], (Integer) kv[i + 1]);
        }
        c.resume();
    }

    @Test
    public void mapShowsTheSitesOfTheDataFileAndOpensASite() throws Exception {
        ActivityController<MainActivity> c = startMap("Sina", 46.5f, 10f, 5f);
        GoogleMap map = map(c.get());
        awaitSites(map, ALL.toArray(new String[0]));
        Marker fiesch = marker(map, "Fiesch Kuehboden");
        assertEquals("2450 flights »\nAltitude: 2220m\nWind: S,SE", fiesch.getSnippet());
        assertEquals("310 landings here", marker(map, "Fiesch landing").getSnippet());

        // Calling the listener directly acts like tapping the info window; the site's id travels
        // as the "sid" string extra.
        map.getOnInfoWindowClickListener().onInfoWindowClick(fiesch);
        Intent site = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SiteActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("1001", site.getStringExtra("sid"));
    }

    private static View field(ViewGroup list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // CheckBox is itself a TextView, so a checkbox label matches and is returned as its
            // own control. A plain label's control is the next sibling, such as the EditText after
            // "Minimum number of flights". A label that is never found fails with an
            // AssertionError naming it.
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v instanceof CheckBox ? v : list.getChildAt(i + 1);
        }
        throw new AssertionError(label);
    }

    @Test
    public void settingsScreenStoresTypedValuesThatTheMapApplies() throws Exception {
        ActivityController<MainActivity> c = startMap("Sepp", 46.5f, 10f, 5f);
        GoogleMap map = map(c.get());
        awaitSites(map, ALL.toArray(new String[0]));
        int overlays = map.getTileOverlays().size();

        shadowOf(c.get()).clickMenuItem(R.id.mapsetting);
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        // The map activity is paused by hand because Robolectric does not switch activities; the
        // settings activity is built from the captured intent instead.
        c.pause();
        ActivityController<MapSettingsActivity> s = Robolectric.buildActivity(MapSettingsActivity.class, intent).setup();
        // The settings rows sit two layout levels below the content root, inside the first child
        // of its first child.
        ViewGroup list = (ViewGroup) ((ViewGroup) s.get().findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        ((EditText) field(list, "Minimum number of flights")).setText("1000");
        ((EditText) field(list, "Maximum takeoff altitude (m, 0 = any)")).setText("2000");
        ((EditText) field(list, "Minimum average flight distance (km)")).setText("16.5");
        field(list, "Show landings").performClick();
        field(list, "Show airspace").performClick();
        // The settings activity is torn down before the prefs are read, and the values are then
        // checked by type. minflights and maxalt are stored as ints, avg as the float 16.5, and
        // the two checkboxes as booleans flipped from the defaults passed to getBoolean.
        s.pause().stop().destroy();

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        assertEquals(1000, p.getInt("minflights", 0));
        assertEquals(2000, p.getInt("maxalt", 0));
        assertEquals(16.5f, p.getFloat("avg", 0), 0);
        assertFalse(p.getBoolean("showlandings", true));
        assertTrue(p.getBoolean("showairspace", false));

        c.resume();
        awaitSites(map, "Annecy Col de la Forclaz", "Bassano Monte Grappa", "Greifenburg Emberger Alm", "Koessen Unterberg");
        // Turning airspace on must add exactly one tile overlay to the count taken before settings
        // were opened.
        assertEquals(overlays + 1, map.getTileOverlays().size());
    }

    @Test
    public void windDirectionAltitudeAndVisitedFilters() throws Exception {
        ActivityController<MainActivity> c = startMap("Vroni", 46.5f, 10f, 5f);
        JSONObject me = new JSONObject(FlySafeHelper.getUserData(ctx).toString());
        // The uploaded track lies near 47.105, 11.307; the visited filters are only exercised
        // after the helper reports site "1009" as visited.
        ServerFixture.upload(me, "elfer.igc", ServerFixture.igc("140624", 47.105, 11.307, 60), Map.of());
        GoogleMap map = map(c.get());
        // With only n true among the eight directions, landings off and nowind false, two sites
        // remain. These direction values stay stored, so the altitude step below still runs with
        // only north allowed.
        back(c, "showlandings", false, "nowind", false, "n", true, "ne", false, "e", false, "se", false, "s", false, "sw", false, "w", false, "nw", false);
        awaitSites(map, "Koessen Unterberg", "Neustift Elfer");
        back(c, "nowind", true, "minalt", 2000);
        awaitSites(map, "Chamonix Planpraz", "Fiesch Kuehboden", "Grindelwald First");
        ServerFixture.idleUntil(() -> FlySafeHelper.isVisitedSite(ctx, "1009"));
        back(c, "minalt", 0, "showvisited", true);
        awaitSites(map, "Neustift Elfer");
        back(c, "showvisited", false, "hidevisited", true);
        awaitSites(map, "Annecy Col de la Forclaz", "Bassano Monte Grappa", "Chamonix Planpraz", "Fiesch Kuehboden",
                "Greifenburg Emberger Alm", "Grindelwald First", "Koessen Unterberg", "Tolmin Kobala");
    }

    @Test
    public void windStationShowsShortViewOnTapAndDetailPage() throws Exception {
        // The nanoTime suffix keeps the station id unique on the shared fixture server, so the
        // title lookup cannot match a station added by another test.
        String id = "ws" + System.nanoTime();
        ServerFixture.post("https://backend.example/api/ws/add", "id=" + id + "&name=Station+" + id + "&lat=46.42&lon=8.12&dir=180&avg=4&gust=9");
        ActivityController<MainActivity> c = startMap("Wanda", 46.5f, 10f, 5f);
        GoogleMap map = map(c.get());
        Marker station = marker(map, "Station " + id);
        // dir=180 shows as S, and the avg and gust values 4 and 9 show as 4.0 and 9.0 m/s. The
        // time part varies, so only the prefix is compared, with the full snippet used as the
        // failure message.
        assertTrue(station.getSnippet(), station.getSnippet().startsWith("Direction: S\nWind: 4.0 m/s\nGust: 9.0 m/s\nTime: "));

        // Returning false from onMarkerClick keeps the map's default behaviour of opening the info
        // window. The adapter's content view holds the title first and the snippet second.
        assertFalse(map.getOnMarkerClickListener().onMarkerClick(station));
        ViewGroup info = (ViewGroup) map.getInfoWindowAdapter().getInfoContents(station);
        assertEquals("Station " + id, ((TextView) info.getChildAt(0)).getText().toString());
        assertEquals(station.getSnippet(), ((TextView) info.getChildAt(1)).getText().toString());

        map.getOnInfoWindowClickListener().onInfoWindowClick(station);
        Intent page = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The detail page URL carries the station id as its sid query parameter.
        assertEquals("https://windstation.example/code/avp/index.php?sid=" + id, page.getStringExtra("url"));
    }

    @Test
    public void tappingALiveTrackDrawsItsPath() throws Exception {
        JSONObject pilot = ServerFixture.newUser("Lukas " + System.nanoTime());
        JSONArray fixes = new JSONArray();
        long now = System.currentTimeMillis();
        String[][] at = {{"46.3", "8.2"}, {"46.31", "8.22"}, {"46.32", "8.24"}};
        // Fix i is stamped (2 - i) minutes before now, so the fixes are 120000, 60000 and 0 ms
        // old: oldest first, the same order the polyline points must have.
        for (int i = 0; i < 3; i++) {
            fixes.put(new JSONObject().put("id", ServerFixture.userId(pilot)).put("lat", at[i][0]).put("lon", at[i][1])
                    .put("alt", "1500").put("speed", "30").put("time", "" + (now - (2 - i) * 60000)).put("livetrack", "true").put("public", "true"));
        }
        ServerFixture.post("https://livetrack.example/mobile/loc/", "data=" + URLEncoder.encode(fixes.toString(), "UTF-8"));
        ActivityController<MainActivity> c = startMap("Theo", 46.5f, 10f, 5f);
        GoogleMap map = map(c.get());
        Marker track = marker(map, pilot.getString("name"));
        // The snippet ends with the fixes' altitude and speed, 1500 and "30" formatted as 30.0
        // km/h; no path is drawn until the marker is tapped.
        assertTrue(track.getSnippet().endsWith(", 1500m, 30.0 km/h"));
        assertEquals(0, map.getPolylines().size());

        map.getOnMarkerClickListener().onMarkerClick(track);
        assertEquals(Arrays.asList(new LatLng(46.3, 8.2), new LatLng(46.31, 8.22), new LatLng(46.32, 8.24)),
                map.getPolylines().get(0).getPoints());
        // Tapping a site marker afterwards removes the drawn path.
        map.getOnMarkerClickListener().onMarkerClick(marker(map, "Fiesch Kuehboden"));
        assertEquals(0, map.getPolylines().size());
    }

    @Test
    public void placeSearchMovesTheCameraThere() throws Exception {
        ActivityController<MainActivity> c = startMap("Paula", 46.5f, 10f, 5f);
        GoogleMap map = map(c.get());
        // Waiting for a marker first makes sure the sites have loaded before the search starts.
        marker(map, "Tolmin Kobala");
        shadowOf(c.get()).clickMenuItem(R.id.mapsearch);
        Intent search = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, search).setup().get();
        ((EditText) places.findViewById(android.R.id.text2)).setText("46.41");
        ((EditText) places.findViewById(android.R.id.edit)).setText("8.12");
        places.findViewById(android.R.id.button1).performClick();
        // The result is forwarded by hand because Robolectric does not deliver one activity's
        // result to another; idling then lets the camera move run.
        shadowOf(c.get()).receiveResult(search, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(46.41, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(8.12, map.getCameraPosition().target.longitude, 1e-9);
        // After the camera moves to 46.41, 8.12, only these two sites remain.
        awaitSites(map, "Fiesch Kuehboden", "Fiesch landing");
    }

    @Test
    public void mapModeSwitchesToTopoAndBackAndExploreOpensTheBrowser() throws Exception {
        ActivityController<MainActivity> c = startMap("Moni", 46.5f, 10f, 5f);
        GoogleMap map = map(c.get());
        shadowOf(c.get()).clickMenuItem(R.id.mapmode);
        // Item 2 of the mode dialog selects satellite, and the overlay count taken next serves as
        // the baseline.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        int overlays = map.getTileOverlays().size();

        shadowOf(c.get()).clickMenuItem(R.id.mapmode);
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog reopens with the current mode, item 2, checked.
        assertEquals(2, modes.getListView().getCheckedItemPosition());
        shadowOf(modes).clickOnItem(4);
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_NONE, FlySafeHelper.getPrefInt(ctx, "maptype", -1));
        // Item 4 sets the map type to none, stores it under "maptype" and adds two tile overlays;
        // picking item 2 again must remove both.
        assertEquals(overlays + 2, map.getTileOverlays().size());

        shadowOf(c.get()).clickMenuItem(R.id.mapmode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(overlays, map.getTileOverlays().size());

        shadowOf(c.get()).clickMenuItem(R.id.explore);
        Intent browser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The explore link appends the signed-in user's id as the __autologin query value.
        assertEquals("https://backend.example/sites/explore/?__autologin=" + FlySafeHelper.getUserId(ctx), browser.getDataString());
    }
}
