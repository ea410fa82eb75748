/*
 * Drives the drawer's help entry against the fixture server. A signed-in user picks help, and the
 * test checks the URL the WebView loaded, the page the fixture serves at that URL, and the
 * activity title. It then taps ask, follows the chat activity that starts, and matches it against
 * the server's conversation list for that user.
 */
package app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.ChatActivity;
import com.rentatec.xcglobesites.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drawer "Help": the help page, and "ask" opening the help chat. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void helpLoadsItsPageAndAskOpensTheHelpChat() throws Exception {
        JSONObject me = ServerFixture.signIn(RuntimeEnvironment.getApplication(), "Hanna");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(R.id.nav_help));
        // Idling the main looper runs the fragment transaction queued by the navigation selection,
        // so flContent holds the HelpFragment when it is looked up next.
        shadowOf(Looper.getMainLooper()).idle();
        HelpFragment help = (HelpFragment) main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        WebView web = help.getView().findViewById(R.id.web);
        assertEquals("https://app.example/help/", shadowOf(web).getLastLoadedUrl());
        // the page the WebView shows is readable help, not an error
        assertTrue(ServerFixture.get(shadowOf(web).getLastLoadedUrl()).contains("<h1>Help</h1>"));
        assertEquals(main.getString(R.string.help), main.getTitle().toString());

        // The shadow hands out started intents one at a time, so the next one read after the ask
        // tap must come from that tap.
        shadowOf(main).getNextStartedActivity(); // clears earlier starts
        shadowOf(main).clickMenuItem(R.id.ask);
        Intent[] chat = new Intent[1];
        // The chat start is polled for rather than read once, since it may only happen after more
        // queued work has run; the one-element array carries the intent out of the lambda.
        ServerFixture.idleUntil(() -> (chat[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        assertEquals("help", chat[0].getStringExtra("gname"));

        // the server keeps the chat among the user's conversations (the help ids are not users there)
        JSONArray convos = new JSONArray(ServerFixture.get("https://backend.example/chat/convos/" + ServerFixture.userId(me)));
        // Exactly one entry means the ask tap created a single conversation for this user, and its
        // id must equal the gid extra the chat was opened with; is_group is compared as the string
        // "1".
        assertEquals(1, convos.length());
        assertEquals(chat[0].getStringExtra("gid"), convos.getJSONObject(0).getString("id"));
        assertEquals("help", convos.getJSONObject(0).getString("name"));
        assertEquals("1", convos.getJSONObject(0).getString("is_group"));
    }
}
