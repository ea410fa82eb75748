/*
 * Tests the list of flights in the map's visible area: it opens the list from the map's menu with
 * the intent the map builds, and checks both the date order and the "best" order against flights
 * uploaded for this test.
 */
package com.rentatec.xcglobesites.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.social.MapTrackFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class AreaFlightsActivityTest {

    @Test
    public void flightsInTheVisibleAreaNewestOrBestFirst() throws Exception {
        JSONObject pilot = ServerFixture.newUser("Ingrid");
        // The first track has 300 fixes and is dated earlier. The second has 40 fixes and is dated
        // later. The two orderings must therefore put them in opposite order.
        String longOld = SiteActivityTest.upload(pilot, "010624", 61.0, 7.0, 300);
        String shortNew = SiteActivityTest.upload(pilot, "020624", 61.2, 7.2, 40);
        // This track lies about three degrees of latitude south of the map centre, so it must not
        // be listed at zoom 8.
        String outside = SiteActivityTest.upload(pilot, "030624", 58.0, 7.0, 40);
        List<String> ours = Arrays.asList(longOld, shortNew, outside);

        // The map is centred between the two nearby tracks. The menu action passes the visible
        // area to AreaFlightsActivity through the started intent.
        MainActivity main = MapTrackFragmentTest.startMap("Jon", 61.1f, 7.1f, 8f).get();
        shadowOf(main).clickMenuItem(R.id.flightsinarea);
        Intent intent = shadowOf(main).getNextStartedActivity();
        AreaFlightsActivity area = Robolectric.buildActivity(AreaFlightsActivity.class, intent).setup().get();
        ListView list = area.findViewById(R.id.list);
        ServerFixture.idleUntil(() -> list.getAdapter().getCount() >= 2);
        // The default order is newest first, and the outside track does not appear at all.
        assertEquals(Arrays.asList(shortNew, longOld), SiteActivityTest.listed(list, ours));

        shadowOf(area).clickMenuItem(R.id.best);
        // After switching to "best", the list reloads from the server. The test waits for the
        // longer, older flight to come first.
        ServerFixture.idleUntil(() -> Arrays.asList(longOld, shortNew).equals(SiteActivityTest.listed(list, ours)));
    }
}
