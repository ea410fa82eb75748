/*
 * Drives the flight feeds end to end: the daily list with its date picker and filters, the
 * friends, liked and commented lists, and the profile's season and glider-hours screens. Each test
 * signs in, uploads IGC flights for several users through ServerFixture, and opens the screen from
 * the drawer. It then polls the shown list until the expected flight ids appear. Helpers share the
 * main activity field, so open must run before menu, shown or clickRow. The title and the latest
 * dialog show which day or list is active.
 */
package app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.FlightActivity;
import com.rentatec.xcglobesites.activity.GliderHoursActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.SeasonFlightsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.chat.FlySafeHelper;

/** The flight feeds from the drawer and the profile, on flights uploaded to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlightFeedsTest {

    /**
     * Latitude and longitude pairs for a launch in Switzerland and one in France. The
     * country-filter test depends on them lying in different countries.
     */
    private static final double[] FIESCH = {46.4130, 8.1170}, ANNECY = {45.8125, 6.2450};
    /**
     * Today's date in the ddMMyy form the IGC builder takes, so these flights fall into today's
     * daily list.
     */
    private static final String TODAY = new SimpleDateFormat("ddMMyy").format(new Date());

    private JSONObject me;
    private MainActivity main;

    private void signIn() throws Exception {
        me = ServerFixture.signIn(RuntimeEnvironment.getApplication(), "Mara");
    }

    /**
     * Uploads a flight with 60 fixes by default and returns the flight id the upload gave.
     */
    private static String fly(JSONObject pilot, String ddMMyy, double[] site, String glider) throws Exception {
        return fly(pilot, ddMMyy, site, glider, 60);
    }

    /**
     * Public privacy lets other users' feeds show the flight. A larger fixes count makes a longer
     * track, which the season test uses to rank a flight higher.
     */
    private static String fly(JSONObject pilot, String ddMMyy, double[] site, String glider, int fixes) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("privacy", "public");
        p.put("glider", glider);
        return ServerFixture.upload(pilot, "t.igc", ServerFixture.igc(ddMMyy, site[0], site[1], fixes), p);
    }

    private void befriend(JSONObject other) throws Exception {
        // Adds the other user to the signed-in user's friends only, not the other way round.
        ServerFixture.get("https://app.example/mobile/addFriend/" + ServerFixture.userId(me) + "/" + other.getString("uid"));
    }

    /**
     * Selecting the drawer item posts the fragment change to the main looper. Idling it lets the
     * new list screen attach before the test looks it up.
     */
    private void open(int navItem) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(navItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int item) {
        shadowOf(main).clickMenuItem(item);
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // optString yields an empty string for a row without an id, so such rows never match a
        // flight id.
        for (int i = 0; i < a.getCount(); i++) ids.add(((JSONObject) a.getItem(i)).optString("id"));
        return ids;
    }

    /** waits until the flight ids of the shown list pass the check */
    private List<String> shown(Predicate<List<String>> check) throws Exception {
        // The list is looked up again on every check, and once the check passes it is read one
        // more time for the result.
        ServerFixture.idleUntil(() -> check.test(ids(main.findViewById(R.id.list))));
        return ids(main.findViewById(R.id.list));
    }

    private static Intent clickRow(Activity activity, ListView list, int pos) {
        // Builds the row's view, clicks it as the list would, and returns the activity the click
        // started, or null if none.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void dailyFlightsFallBackToLatestAndMoveByDay() throws Exception {
        signIn();
        JSONObject friend = ServerFixture.newUser("Ueli");
        befriend(friend);
        // The only flight belongs to a friend and is dated on the day the title later shows as
        // 2099-12-31.
        String fid = fly(friend, "311299", FIESCH, "Alpha");
        // only friends' flights: today has none of them, so the latest flights are shown
        FlySafeHelper.savePrefBool(RuntimeEnvironment.getApplication(), "daily_friendsonly", true);

        open(R.id.nav_daily);
        shown(l -> l.contains(fid));
        assertEquals(main.getString(R.string.daily_flights), main.getTitle().toString());

        menu(R.id.calendar);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // DatePicker months count from zero, so 11 means December. This picks 2099-12-30, the day
        // before the flight.
        picker.updateDate(2099, 11, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The flights for the picked day load asynchronously, and the no-flights alert only
        // appears once the empty answer arrives.
        ServerFixture.idleUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals("2099-12-30", main.getTitle().toString());
        assertEquals(main.getString(R.string.noflightsfordate),
                ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        menu(R.id.fwd);
        // Forward moves one day to 2099-12-31. The flight's row index is kept for the click below.
        int row = shown(l -> l.contains(fid)).indexOf(fid);
        assertEquals("2099-12-31", main.getTitle().toString());
        assertFalse(latestDialog().isShowing());

        Intent flight = clickRow(main, main.findViewById(R.id.list), row);
        assertEquals(FlightActivity.class.getName(), flight.getComponent().getClassName());
        assertEquals(fid, flight.getStringExtra("fid"));

        menu(R.id.back);
        ServerFixture.idleUntil(() -> latestDialog().isShowing());
        assertEquals("2099-12-30", main.getTitle().toString());
        // The predicate accepts any list, so this only reads the current ids, and the day before
        // must now be empty.
        assertEquals(List.of(), shown(l -> true));

        // another list and Back: today again, empty, so the latest flights once more
        menu(R.id.latest_liked);
        // Drains the switch to the liked list before Back, so Back returns to the daily list
        // rather than racing the change.
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shown(l -> l.contains(fid));
        assertEquals(main.getString(R.string.daily_flights), main.getTitle().toString());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void aPickedDayLoadsUnderALocaleWithOtherDigits() throws Exception {
        signIn();
        JSONObject friend = ServerFixture.newUser("Ueli");
        befriend(friend);
        String day = fly(friend, "311299", FIESCH, "Alpha"), dayBefore = fly(friend, "301299", FIESCH, "Alpha");
        open(R.id.nav_daily);
        menu(R.id.calendar);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(2099, 11, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(l -> l.contains(day) && !l.contains(dayBefore));
    }

    @Test
    public void filterDialogKeepsFriendsOnlyAndOrAnd() throws Exception {
        signIn();
        JSONObject friend = ServerFixture.newUser("Ueli"), other = ServerFixture.newUser("Otto");
        befriend(friend);
        // Both flights are from today at the same site, and only one pilot is a friend.
        String friends = fly(friend, TODAY, FIESCH, "Alpha"), others = fly(other, TODAY, FIESCH, "Beta");

        open(R.id.nav_daily);
        shown(l -> l.containsAll(List.of(friends, others)));
        menu(R.id.filter);
        Dialog filter = latestDialog();
        // Ticking friends-only and then OR stores both choices in preferences and reloads the
        // list. The non-friend's flight must drop out while the friend's stays.
        filter.findViewById(R.id.friendsonly).performClick();
        filter.findViewById(R.id.filter_or).performClick();

        assertTrue(FlySafeHelper.getPrefBool(main, "daily_friendsonly", false));
        assertEquals("OR", FlySafeHelper.getPrefString(main, "filter_orand", "AND"));
        assertTrue(shown(l -> !l.contains(others)).contains(friends));
    }

    @Test
    public void countryPickerSetsTheSiteCountryFilter() throws Exception {
        signIn();
        String swiss = fly(ServerFixture.newUser("Ueli"), TODAY, FIESCH, "Alpha");
        String french = fly(ServerFixture.newUser("Aline"), TODAY, ANNECY, "Beta");

        open(R.id.nav_daily);
        shown(l -> l.containsAll(List.of(swiss, french)));
        menu(R.id.filter);
        Dialog filter = latestDialog();
        // The country button opens a picker dialog fragment. Idling lets the fragment transaction
        // commit so it can be found by its tag.
        filter.findViewById(R.id.countrysite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView countries = ((AlertDialog) picker.getDialog()).getListView();
        int ch = 0;
        while (!countries.getAdapter().getItem(ch).toString().endsWith("(CH)")) ch++;
        countries.performItemClick(countries.getAdapter().getView(ch, null, countries), ch, ch);
        assertEquals("CH", ((TextView) filter.findViewById(R.id.countrysite)).getText().toString());
        assertEquals("CH", FlySafeHelper.getPrefString(main, "filter_country_site", ""));

        // The picked country only filters once "country only" is ticked. The French flight must
        // then disappear.
        filter.findViewById(R.id.countryonly).performClick();
        assertTrue(shown(l -> !l.contains(french)).contains(swiss));
    }

    @Test
    public void friendsLikedAndCommentedLists() throws Exception {
        signIn();
        JSONObject friend = ServerFixture.newUser("Ueli"), other = ServerFixture.newUser("Otto");
        befriend(friend);
        // The friend's flight gets a comment and the stranger's flight gets a like, both from the
        // signed-in user.
        String commented = fly(friend, "010699", FIESCH, "Alpha"), liked = fly(other, "020699", ANNECY, "Beta");
        String userId = ServerFixture.userId(me);
        ServerFixture.get("https://app.example/ajax/like/" + liked + "/" + userId);
        ServerFixture.post("https://app.example/mobile/sendcomment/" + userId + "/" + commented, "comment=nice");

        open(R.id.nav_flights);
        List<String> friends = shown(l -> l.contains(commented));
        // The friends list shows only friends' flights, so the liked stranger's flight is absent.
        assertFalse(friends.contains(liked));
        assertEquals(main.getString(R.string.friends_flights), main.getTitle().toString());
        assertEquals(commented, clickRow(main, main.findViewById(R.id.list), friends.indexOf(commented)).getStringExtra("fid"));

        menu(R.id.latest_liked);
        assertEquals(main.getString(R.string.latest_liked), main.getTitle().toString());
        // The liked list starts with the most recently liked flight.
        assertEquals(liked, shown(l -> l.contains(liked)).get(0));

        menu(R.id.daily_flights);
        // Idles so the daily list is in place before switching to the commented list.
        shadowOf(Looper.getMainLooper()).idle();
        menu(R.id.latest_commented);
        assertEquals(commented, shown(l -> l.contains(commented)).get(0));
        assertEquals(main.getString(R.string.latest_commented), main.getTitle().toString());
    }

    @Test
    public void seasonFlightsFromTheProfile() throws Exception {
        signIn();
        fly(me, "100521", FIESCH, "Alpha");
        // One flight in 2021 and two in June 2022. The first 2022 flight has 200 fixes against 60
        // for the later one, so it ranks first by "best".
        String big = fly(me, "100622", ANNECY, "Alpha", 200), small = fly(me, "110622", FIESCH, "Alpha");
        open(R.id.nav_profile);
        TableLayout seasons = main.findViewById(R.id.seasons_table);
        // One table row per season. The first row is tagged "2022", so seasons run newest first.
        ServerFixture.idleUntil(() -> seasons.getChildCount() == 2);
        View season2022 = seasons.getChildAt(0);
        assertEquals("2022", season2022.getTag());
        season2022.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SeasonFlightsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(me.getString("uid"), intent.getStringExtra("uid"));
        main.findViewById(R.id.btnmyflights).performClick();
        // The my-flights button opens the same screen with season "0".
        assertEquals("0", shadowOf(main).getNextStartedActivity().getStringExtra("season"));

        SeasonFlightsActivity season = Robolectric.buildActivity(SeasonFlightsActivity.class, intent).setup().get();
        ListView list = season.findViewById(R.id.list);
        ServerFixture.idleUntil(() -> list.getAdapter().getCount() == 2);
        // By default the newest date comes first, so the 11 June flight comes before the 10 June
        // one. The "best" menu then puts the longer flight first.
        assertEquals(List.of(small, big), ids(list));
        assertEquals("Mara - 2022", season.getTitle().toString());
        shadowOf(season).clickMenuItem(R.id.best);
        assertEquals(List.of(big, small), ids(list));
        // After the reorder, the second row is the short flight.
        assertEquals(small, clickRow(season, list, 1).getStringExtra("fid"));
    }

    @Test
    public void gliderHoursFromTheProfile() throws Exception {
        signIn();
        // Two flights on "Alpha" and one on "Beta". The hours table gets one row per glider, with
        // Alpha first and a count of 2.
        fly(me, "100521", FIESCH, "Alpha");
        fly(me, "110521", FIESCH, "Alpha");
        fly(me, "120521", ANNECY, "Beta");
        open(R.id.nav_profile);
        main.findViewById(R.id.btngliderhours).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GliderHoursActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(me.getString("uid"), intent.getStringExtra("uid"));

        GliderHoursActivity hours = Robolectric.buildActivity(GliderHoursActivity.class, intent).setup().get();
        TableLayout table = hours.findViewById(R.id.table);
        ServerFixture.idleUntil(() -> table.getChildCount() == 2);
        View alpha = table.getChildAt(0);
        assertEquals("Alpha", ((TextView) alpha.findViewById(R.id.glider)).getText().toString());
        assertEquals("2", ((TextView) alpha.findViewById(R.id.flights)).getText().toString());
        assertEquals("Beta", ((TextView) table.getChildAt(1).findViewById(R.id.glider)).getText().toString());
        assertEquals(hours.getString(R.string.gliderhours), hours.getTitle().toString());
    }
}
