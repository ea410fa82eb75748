package com.rentatec.xcglobesites.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.navigation.NavigationView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.chat.FlySafeHelper;
import app.social.DailyFlightsFragment;
import app.social.FlightsListFragment;
import app.social.FriendsFragment;
import app.social.HelpFragment;
import app.social.MapTrackFragment;
import app.social.MessagesFragment;
import app.social.ProfileFragment;
import app.social.UploadFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity signedInMain() throws Exception {
        // The sign-in must be stored before the activity is built. Without it, MainActivity starts
        // the sign-in screen instead, as StartTest shows.
        ServerFixture.signIn(org.robolectric.RuntimeEnvironment.getApplication(), "Ben");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Class<?> shown(MainActivity main) {
        // Fragment transactions are committed on the main looper, so it is idled before flContent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent).getClass();
    }

    @Test
    public void drawerOpensEachScreenAndKeepsTheChoice() throws Exception {
        MainActivity main = signedInMain();
        // With no stored choice, the map screen is the one shown first.
        assertEquals(MapTrackFragment.class, shown(main));
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // items[i] must open screens[i]. The two arrays are paired by index and must stay the same
        // length.
        int[] items = {R.id.nav_daily, R.id.nav_flights, R.id.nav_friends, R.id.nav_messages, R.id.nav_upload,
                R.id.nav_profile, R.id.nav_help, R.id.nav_map};
        Class<?>[] screens = {DailyFlightsFragment.class, FlightsListFragment.class, FriendsFragment.class, MessagesFragment.class,
                UploadFragment.class, ProfileFragment.class, HelpFragment.class, MapTrackFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(menu.findItem(items[i]));
            assertEquals(screens[i], shown(main));
            // The stored value is the menu item id itself, and 0 is the default when none is
            // stored.
            assertEquals(items[i], FlySafeHelper.getPrefInt(main, "current_nav_item", 0));
        }
        // Explore starts a separate activity instead of replacing the fragment.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_explore));
        assertEquals(ExploreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the kept choice opens again on the next start
        main.onNavigationItemSelected(menu.findItem(R.id.nav_friends));
        // A new MainActivity reads current_nav_item, so it opens Friends rather than the map.
        assertEquals(FriendsFragment.class, shown(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /** Volley's network threads now running (each request queue starts four). */
    private static long requestThreads() {
        // Counts every live NetworkDispatcher thread in the JVM, not only this activity's, which
        // is why the test compares against a count taken first.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void screensOpenedAgainAndAgainLeaveNoRequestThreadsRunning() throws Exception {
        ServerFixture.signIn(RuntimeEnvironment.getApplication(), "Ben");
        // The baseline is taken after sign-in and before the activity exists, so threads started
        // by earlier code do not count against this test.
        long before = requestThreads();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Menu menu = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        // nav_daily comes twice, so the first screen is opened again after all the others.
        for (int item : new int[]{R.id.nav_daily, R.id.nav_flights, R.id.nav_friends, R.id.nav_messages, R.id.nav_upload,
                R.id.nav_profile, R.id.nav_help, R.id.nav_map, R.id.nav_daily}) {
            main.get().onNavigationItemSelected(menu.findItem(item));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Takes the activity through its full shutdown. The condition then holds only once the
        // thread count is back to the baseline or below.
        main.pause().stop().destroy();
        ServerFixture.idleUntil(() -> requestThreads() <= before);
    }

    @Test
    public void signOutReturnsToSignInAndTellsTheServer() throws Exception {
        MainActivity main = signedInMain();
        // the server knows the signed-in user's app (a push token) until the sign-out reaches it
        String me = FlySafeHelper.getUserId(main);
        // Registers push token t1 for the signed-in user.
        ServerFixture.post("https://app.example/mobile/fcmtoken/" + me, "token=t1");
        String friend = ServerFixture.userId(ServerFixture.newUser("Oda"));
        String friendsList = "https://app.example/mobile/friends/" + friend;
        // Has Oda add the signed-in user as a friend, because Oda's friends list is where the
        // server shows that user's appver.
        ServerFixture.get("https://app.example/mobile/addFriend/" + friend + "/" + FlySafeHelper.getUid(main));
        assertEquals("1", new JSONArray(ServerFixture.get(friendsList)).getJSONObject(0).getString("appver"));

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(R.id.nav_logout));
        assertFalse(FlySafeHelper.isLoggedIn(main));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Reads 0 whether the choice was cleared or set to 0, since 0 is also the default.
        assertEquals(0, FlySafeHelper.getPrefInt(main, "current_nav_item", 0));
        // The sign-out reaches the server only after this point, so the test waits until Oda's
        // list shows an empty appver.
        ServerFixture.idleUntil(() -> {
            try {
                return new JSONArray(ServerFixture.get(friendsList)).getJSONObject(0).getString("appver").isEmpty();
            } catch (Exception e) {
                // The checks inside throw checked exceptions, so they are rethrown unchecked to
                // fit the lambda.
                throw new IllegalStateException(e);
            }
        });
    }
}
