/*
 * Robolectric tests for FlightFeedAdapter that build flights as JSON objects and pass them through
 * setFlights. The checks then read back the ids in display order or the rows from getView. The
 * preferences the adapter reads are changed between checks, and each check calls setFlights again
 * so the filters act on fresh input. The signed-in user is pilot 1 from CH, which decides the
 * own-flight and country colours.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.rentatec.xcglobesites.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;

/** FlightFeedAdapter's rules: row colours, the daily filters from the preferences, sorting, hike tags. */
@RunWith(RobolectricTestRunner.class)
public class FlightFeedAdapterTest {

    private Activity ctx;
    private FlightFeedAdapter adapter;

    @Before
    public void signedInSwissPilot() throws Exception {
        ctx = Robolectric.setupActivity(Activity.class);
        // Stored before the adapter is built; uid 1 and country CH are the values the own-flight
        // and country rules compare with.
        LocationPrefs.putPref(ctx, "user", new JSONObject().put("uid", "1").put("mtoken", "t").put("country", "CH").toString());
        adapter = new FlightFeedAdapter(ctx);
    }

    /** a flight of pilot uid; friend null leaves the key out */
    private static JSONObject flight(String id, String uid, Boolean friend, String ucountry, String country) throws Exception {
        return new JSONObject().put("id", id).put("uid", uid).put("friend", friend).put("ucountry", ucountry).put("country", country);
    }

    private List<String> shown(JSONObject... flights) throws Exception {
        adapter.setFlights(new JSONArray(List.of(flights)));
        return ids();
    }

    private List<String> ids() throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((JSONObject) adapter.getItem(i)).getString("id"));
        return ids;
    }

    private View row(int i) {
        // A null convertView makes getView build a fresh row; the FrameLayout only serves as its
        // parent.
        return adapter.getView(i, null, new FrameLayout(ctx));
    }

    @Test
    public void rowsAreColouredForOwnFriendAndCountryFlights() throws Exception {
        shown(flight("own", "1", false, "FR", "FR"), flight("friend", "2", true, "FR", "FR"),
                flight("swisspilot", "3", false, "CH", "FR"), flight("swisssite", "4", false, "FR", "CH"),
                flight("other", "5", false, "FR", "FR"));
        // Expected in input order: own flight (uid 1), friend, pilot from CH, site in CH, then no
        // colour.
        int[] colours = {Color.rgb(255, 205, 210), Color.rgb(255, 249, 196), Color.rgb(232, 234, 246),
                Color.rgb(227, 242, 253), Color.TRANSPARENT};
        for (int i = 0; i < colours.length; i++) {
            assertEquals(colours[i], ((ColorDrawable) row(i).findViewById(R.id.flight).getBackground()).getColor());
        }
    }

    @Test
    public void dailyFilterKeepsFriendsAndCountriesByAndOr() throws Exception {
        JSONObject[] all = {flight("a", "2", true, "CH", "CH"), flight("b", "3", true, "FR", "FR"),
                flight("c", "4", false, "CH", "FR"), flight("d", "5", false, "FR", "CH"),
                flight("e", "6", false, "FR", "FR"), flight("nofriendkey", "7", null, "CH", "CH")};
        FlySafeHelper.savePrefString(ctx, "filter_country_pilot", "CH");
        FlySafeHelper.savePrefString(ctx, "filter_country_site", "CH");
        FlySafeHelper.savePrefBool(ctx, "daily_friendsonly", true);
        // While filterActive is still false, the stored filters are ignored and all six flights
        // show.
        assertEquals(6, shown(all).size());

        adapter.filterActive = true;
        // Friends only keeps a and b; the flight without a friend key counts as no friend.
        assertEquals(List.of("a", "b"), shown(all));

        FlySafeHelper.savePrefBool(ctx, "daily_friendsonly", false);
        FlySafeHelper.savePrefBool(ctx, "daily_countryonly", true);
        // Country only keeps the flights whose site country is CH: a, d and nofriendkey.
        assertEquals(List.of("a", "d", "nofriendkey"), shown(all));
        FlySafeHelper.savePrefBool(ctx, "daily_slo_only", true);
        // daily_slo_only adds the pilot country CH, combined by AND by default, which drops d.
        assertEquals(List.of("a", "nofriendkey"), shown(all));
        FlySafeHelper.savePrefString(ctx, "filter_orand", "OR");
        // With "OR", either country matching is enough, so c is shown too.
        assertEquals(List.of("a", "c", "d", "nofriendkey"), shown(all));
    }

    @Test
    public void sortsByScoreOrByNewestDate() throws Exception {
        shown(new JSONObject().put("id", "x").put("score", 10).put("date", "2024-05-01 10:00:00"),
                new JSONObject().put("id", "y").put("score", 30.5).put("date", "2024-04-01 10:00:00"),
                new JSONObject().put("id", "z").put("score", 20).put("date", "2024-06-01 10:00:00"));
        // true sorts by score with the highest first: 30.5, 20, 10 gives y, z, x, and the double
        // compares with the ints.
        adapter.sortFlights(true);
        assertEquals(List.of("y", "z", "x"), ids());
        adapter.sortFlights(false);
        // false sorts by date with the newest first: z, then x, then y.
        assertEquals(List.of("z", "x", "y"), ids());
    }

    @Test
    public void hikeViewOpensTheHikeFromRowAndPreview() throws Exception {
        shown(flight("42", "2", false, "FR", "FR"));
        // Without hike view, the row's tag is the flight id.
        assertEquals("42", row(0).getTag());

        adapter.setHikeView(true);
        View row = row(0);
        // In hike view, the tag is "hikeandfly/view/" plus the id, and a click on the preview
        // starts an activity with that value as "fid".
        assertEquals("hikeandfly/view/42", row.getTag());
        row.findViewById(R.id.preview).performClick();
        assertEquals("hikeandfly/view/42", shadowOf(ctx).getNextStartedActivity().getStringExtra("fid"));
    }
}
