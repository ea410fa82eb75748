/*
 * Robolectric tests that drive the profile screen, in the main activity's drawer and in
 * ProfileActivity, against the test server reached through ServerFixture. Each test first creates
 * server users and tracks with the fixture, then builds the activity, waits on the main looper
 * until the server's answer has filled the views, and compares what is shown with what the server
 * returns for the same user. The helpers open the profile, wait for it and pick a new photo. The
 * tests share the device's "user" preference: whichever signIn ran last decides who the app acts
 * as.
 */
package app.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.LoginActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.ProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Map;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;
import app.chat.ProfileEditor;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * Uploads three tracks in two calendar years, one in the earlier year and two in the later
     * one. The profile's flight count and season table can then be checked against known numbers.
     * The tracks have 300, 200 and 100 fixes, so they differ in length.
     */
    private static JSONObject signInWithFlights(String name) throws Exception {
        JSONObject me = ServerFixture.signIn(RuntimeEnvironment.getApplication(), name);
        ServerFixture.upload(me, "a.igc", ServerFixture.igc("010623", 46.4, 8.1, 300), Map.of());
        ServerFixture.upload(me, "b.igc", ServerFixture.igc("020624", 46.4, 8.1, 200), Map.of());
        ServerFixture.upload(me, "c.igc", ServerFixture.igc("030624", 46.4, 8.1, 100), Map.of());
        return me;
    }

    /** "My profile" from the drawer, once the server's profile is shown. */
    private static MainActivity myProfile() throws Exception {
        // setup() takes the activity through create, start and resume, so its drawer and menu
        // exist before the item is selected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The item is passed straight to the activity's navigation handler, which loads the
        // profile without any drawer animation.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_profile));
        // The profile's views are filled only after the server answers on another thread, so
        // callers can assert on them only after this wait.
        waitForProfile(main);
        return main;
    }

    private static void waitForProfile(Activity a) throws Exception {
        // findViewById can return null until the profile layout has been inflated, so the null
        // check must come before the cast. Text in the name field is the sign that the server's
        // profile has been bound.
        ServerFixture.idleUntil(() -> a.findViewById(R.id.username) != null
                && ((TextView) a.findViewById(R.id.username)).length() > 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileShowsTheServersStatsAndSeasons() throws Exception {
        JSONObject me = signInWithFlights("Greta");
        MainActivity main = myProfile();
        // The expected distance and duration come from the server's own stats for this user. The
        // test therefore checks that the screen copies the server's values, and does not recompute
        // them.
        JSONObject stats = new JSONObject(ServerFixture.get("https://service.example/mobile/profile/"
                + me.getString("uid") + "/" + ServerFixture.userId(me))).getJSONObject("stats");

        assertEquals("Greta", main.getTitle().toString());
        assertEquals("3", text(main, R.id.numflights));
        assertEquals(stats.getString("km"), text(main, R.id.sumkm));
        // Appending "" turns the double into Java's default text form (a duration of 2.5 becomes
        // "2.5"), which is the form the screen must show.
        assertEquals(stats.getDouble("duration") + "", text(main, R.id.sumh));
        TableLayout seasons = main.findViewById(R.id.seasons_table);
        // Three flights in two years give two rows, one per year. The newer year comes first with
        // 2 flights, and the older year follows with 1.
        assertEquals(2, seasons.getChildCount());
        assertEquals("2024", ((TextView) seasons.getChildAt(0).findViewById(R.id.year)).getText().toString());
        assertEquals("2", ((TextView) seasons.getChildAt(0).findViewById(R.id.flights)).getText().toString());
        assertEquals("2023", ((TextView) seasons.getChildAt(1).findViewById(R.id.year)).getText().toString());
        assertEquals("1", ((TextView) seasons.getChildAt(1).findViewById(R.id.flights)).getText().toString());
    }

    @Test
    public void anotherUsersProfileAddsThemAsFriend() throws Exception {
        JSONObject me = ServerFixture.signIn(RuntimeEnvironment.getApplication(), "Ida");
        JSONObject hugo = ServerFixture.newUser("Hugo");
        ServerFixture.upload(hugo, "h.igc", ServerFixture.igc("050524", 46.4, 8.1, 100), Map.of());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", hugo.getString("uid"));
        // The extra "uid" names the profile to show. It belongs to a user other than the signed-in
        // one, so the screen must treat it as someone else's profile.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitForProfile(profile);

        assertEquals("Hugo", text(profile, R.id.username));
        // The other user uploaded one track, which gives one season row.
        assertEquals(1, ((TableLayout) profile.findViewById(R.id.seasons_table)).getChildCount());
        Menu menu = shadowOf(profile).getOptionsMenu();
        // Editing the profile and logging out must stay hidden on a profile that is not the
        // signed-in user's own.
        assertFalse(menu.findItem(R.id.editprofile).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());

        String hugoUid = hugo.getString("uid");
        View add = profile.findViewById(R.id.addfriend);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // The click only starts a request. The test waits until the friend list cached in
        // preferences holds an entry whose "friend" is the other user's uid, which shows that the
        // server's answer has been stored.
        ServerFixture.idleUntil(() -> LocationPrefs.getPrefOr(profile, "cache_friends_json_v1", "").contains("\"friend\":\"" + hugoUid + "\""));
        assertEquals(View.GONE, add.getVisibility());
        // The server's own friend list for the signed-in user is read as well, so the test checks
        // more than the local cache.
        JSONArray friends = new JSONArray(ServerFixture.get("https://app.example/mobile/friends/" + ServerFixture.userId(me)));
        assertEquals(hugoUid, friends.getJSONObject(0).getString("friend"));

        // already a friend: no add button
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // This is checked right after setup, without waiting on the server, so the button is
        // hidden while the activity is being built.
        assertEquals(View.GONE, again.findViewById(R.id.addfriend).getVisibility());
    }

    @Test
    public void editProfileSavesOnTheServerAndOnScreen() throws Exception {
        JSONObject me = ServerFixture.signIn(RuntimeEnvironment.getApplication(), "Jana");
        MainActivity main = myProfile();
        shadowOf(main).clickMenuItem(R.id.editprofile);
        // The editor dialog is read from a static field of ProfileEditor, since clicking the menu
        // item returns no handle to it.
        AlertDialog dialog = ProfileEditor.dialog;
        assertTrue(dialog.isShowing());
        // The editor starts filled with the current name taken from the signed-in user.
        assertEquals("Jana", ((EditText) dialog.findViewById(R.id.name)).getText().toString());

        ((EditText) dialog.findViewById(R.id.name)).setText("Jana Berg");
        // The country field opens a picker fragment rather than taking typed input. The looper is
        // idled so that the fragment transaction commits before the fragment is looked up by its
        // tag.
        dialog.findViewById(R.id.country).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView countries = ((AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("COUNTRY_PICKER")).getDialog()).getListView();
        for (int i = 0; i < countries.getCount(); i++) {
            // Countries are matched by the code in brackets at the end of each label, so the test
            // does not depend on the country names or their order.
            if (countries.getItemAtPosition(i).toString().endsWith("(CH)")) countries.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After a pick the field holds only the two-letter code, not the whole label.
        assertEquals("CH", ((EditText) dialog.findViewById(R.id.country)).getText().toString());
        // The dial-code chooser is the first child of the ccp view group. The loop selects the
        // entry labelled with the code that matches the chosen country.
        Spinner dialCodes = (Spinner) ((android.view.ViewGroup) dialog.findViewById(R.id.ccp)).getChildAt(0);
        for (int i = 0; i < dialCodes.getCount(); i++) {
            if (dialCodes.getItemAtPosition(i).toString().equals("CH +41")) dialCodes.setSelection(i);
        }
        ((EditText) dialog.findViewById(R.id.phone)).setText("79 123 45 67");
        dialog.findViewById(R.id.female).performClick();
        dialog.findViewById(R.id.submit).performClick();
        // Submitting saves through the server. The wait ends when the profile's name field shows
        // the new name.
        ServerFixture.idleUntil(() -> text(main, R.id.username).equals("Jana Berg"));

        assertFalse(dialog.isShowing());
        assertEquals("Jana Berg", main.getTitle().toString());
        // Logging in again with the same e-mail returns the stored user. The name "x" in the token
        // is not taken over, because the assertion below expects the edited name.
        JSONObject onServer = ServerFixture.login(me.getString("email"), "x");
        assertEquals("Jana Berg", onServer.getString("name"));
        assertEquals("CH", onServer.getString("country"));
        // The phone is stored with the dial code in front and the spaces removed: "+41" and "79
        // 123 45 67" give "+41791234567".
        assertEquals("+41791234567", onServer.getString("phone"));
        assertEquals("F", onServer.getString("gender"));
        assertEquals("+41", onServer.getString("ccp"));
        // The device's "user" preference must hold exactly the server's JSON after the edit, so
        // the app keeps the server copy rather than a version it built itself.
        assertEquals(onServer.toString(), new JSONObject(LocationPrefs.getPrefOr(main, "user", "")).toString());
    }

    /** Picks a w x h picture with the profile's "new photo" and waits until the profile shows it. */
    private static byte[] pickPhoto(Activity a, int w, int h) throws Exception {
        ImageView pic = a.findViewById(R.id.pic);
        // as a user does, once the shown picture has loaded
        ServerFixture.idleUntil(() -> ImageLoader.getInstance().getLoadingUriForView(pic) == null);
        // Requires the photo button to start the chooser for a result with request code 7425. The
        // result below is delivered under that request.
        a.findViewById(R.id.newphoto).performClick();
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(7425, chooser.requestCode);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The picked picture is a w x h PNG built in memory. The same bytes are returned so that
        // the caller can compare them with what the server serves.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The URI ends in w, so each picture size gets its own content URI and its own registered
        // stream.
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + w);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // wide or tall as picked (the loader's scaling may round a pixel off)
        ServerFixture.idleUntil(() -> pic.getDrawable() instanceof BitmapDrawable && Integer.compare(w, h) == Integer.compare(
                ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight()));
        return png.toByteArray();
    }

    @Test
    public void newPhotoUploadsAndTheServerServesIt() throws Exception {
        JSONObject me = ServerFixture.signIn(RuntimeEnvironment.getApplication(), "Karl");
        // The photo URL carries the user id as "__autologin", so the server serves the photo of
        // this user to a plain GET.
        String served = "https://service.example/image/profile/" + me.getString("uid") + "/?__autologin=" + ServerFixture.userId(me);
        byte[] wide = pickPhoto(myProfile(), 300, 100);
        // The served bytes must equal the PNG that was picked, so the upload and the server's
        // storage keep the file unchanged.
        assertArrayEquals(wide, new URL(served).openStream().readAllBytes());

        // also from ProfileActivity, which hands the picked photo to its fragment
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", me.getString("uid"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitForProfile(profile);
        // A tall picture follows the wide one, so the orientation check in pickPhoto can only pass
        // once this second photo is shown. The same URL must then serve the new bytes.
        byte[] tall = pickPhoto(profile, 100, 300);
        assertArrayEquals(tall, new URL(served).openStream().readAllBytes());
    }

    @Test
    public void logoutFromTheMenuReturnsToSignIn() throws Exception {
        ServerFixture.signIn(RuntimeEnvironment.getApplication(), "Lena");
        MainActivity main = myProfile();
        shadowOf(main).clickMenuItem(R.id.nav_logout);
        // Logging out clears the signed-in state, finishes the activity and starts LoginActivity
        // as the next activity.
        assertFalse(FlySafeHelper.isLoggedIn(main));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
