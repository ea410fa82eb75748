package com.rentatec.xcglobesites.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.chat.FlySafeHelper;

@RunWith(RobolectricTestRunner.class)
public class SiteActivityTest {

    /** Ids of the listed flights among the given ones, in list order. */
    static List<String> listed(ListView list, List<String> ours) {
        // Keeps the adapter's order and drops any flight not in ours. An item without an id gives
        // an empty string, which is dropped unless ours holds one.
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String id = ((JSONObject) list.getAdapter().getItem(i)).optString("id");
            if (ours.contains(id)) l.add(id);
        }
        return l;
    }

    static String upload(JSONObject pilot, String day, double lat, double lon, int fixes) throws Exception {
        // Names the file after the day and sends no extra form fields.
        return ServerFixture.upload(pilot, day + ".igc", ServerFixture.igc(day, lat, lon, fixes), Map.of());
    }

    static int heart(SiteActivity site) {
        // Reads which drawable resource the favourite action's icon was created from, so the test
        // can tell the filled heart from the outline.
        return shadowOf(((ActionMenuItemView) site.findViewById(R.id.favorite)).getItemData().getIcon()).getCreatedFromResId();
    }

    @Test
    public void sitePageShowsFlightsBestFavouriteHikesAndAsksLocalPilots() throws Exception {
        JSONObject pilot = ServerFixture.newUser("Gustav");
        // An older day with 300 fixes against a newer day with 40, so the default order and the
        // best order differ.
        String longOld = upload(pilot, "010524", 46.413, 8.117, 300);
        String shortNew = upload(pilot, "020524", 46.413, 8.117, 40);
        List<String> ours = Arrays.asList(longOld, shortNew);
        Context ctx = RuntimeEnvironment.getApplication();
        ServerFixture.signIn(ctx, "Hanna");
        String favs = "https://sites.example/mobile/getFavSites/" + FlySafeHelper.getUserId(ctx);

        SiteActivity site = Robolectric.buildActivity(SiteActivity.class, new Intent(ctx, SiteActivity.class).putExtra("sid", "1001")).setup().get();
        ListView list = site.findViewById(R.id.list);
        // The title and the list both come from the server, so the test waits for both before
        // reading them.
        ServerFixture.idleUntil(() -> "Fiesch Kuehboden".contentEquals(site.getTitle()) && list.getAdapter().getCount() >= 2);
        // By default the newer flight is listed first.
        assertEquals(Arrays.asList(shortNew, longOld), listed(list, ours));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) site.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ServerFixture.idleUntil(() -> map[0] != null);
        Marker marker = map[0].getMarkers().get(0);
        assertEquals("Fiesch Kuehboden", marker.getTitle());
        assertEquals(46.413, marker.getPosition().latitude, 1e-9);
        // The zoom is compared exactly, with no tolerance.
        assertEquals(13f, map[0].getCameraPosition().zoom, 0);

        shadowOf(site).clickMenuItem(R.id.best);
        // Best puts the 300-fix flight ahead of the 40-fix one.
        ServerFixture.idleUntil(() -> Arrays.asList(longOld, shortNew).equals(listed(list, ours)));

        // Each favourite click flips both the icon and the server's favourite list for this user.
        // The test waits for the icon before reading the list.
        shadowOf(site).clickMenuItem(R.id.favorite);
        ServerFixture.idleUntil(() -> R.drawable.baseline_favorite_white_24 == heart(site));
        assertTrue(ServerFixture.get(favs).contains("\"1001\""));
        shadowOf(site).clickMenuItem(R.id.favorite);
        ServerFixture.idleUntil(() -> R.drawable.baseline_favorite_border_white_24 == heart(site));
        assertFalse(ServerFixture.get(favs).contains("\"1001\""));

        shadowOf(site).clickMenuItem(R.id.hikeandfly);
        ServerFixture.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog noHikes = ShadowDialog.getLatestDialog();
        // With no hikes at the site, the dialog shows the nohikeslong text.
        assertEquals(site.getString(R.string.nohikeslong), ((TextView) noHikes.findViewById(android.R.id.message)).getText().toString());
        noHikes.dismiss();

        shadowOf(site).clickMenuItem(R.id.ask);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chat starts only after the server answers. peek leaves the intent in place so the
        // next line can take it.
        ServerFixture.idleUntil(() -> shadowOf(site).peekNextStartedActivity() != null);
        Intent chat = shadowOf(site).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Fiesch Kuehboden", chat.getStringExtra("gname"));
        // The group conversation is named after the site and appears among the user's
        // conversations on the server.
        assertTrue(ServerFixture.get("https://backend.example/chat/convos/" + FlySafeHelper.getUserId(ctx)).contains("Fiesch Kuehboden"));
    }
}
