/*
 * Builds WebViewActivity with a url extra, and ExploreActivity from the intent the drawer starts.
 * It checks which URL each WebView loaded, and that Up starts MainActivity and finishes the page.
 * The first test also opens the user-script store to check that exactly one script is installed,
 * the default one from FlySafeHelper.
 */
package com.rentatec.xcglobesites.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.FlySafeHelper;
import at.pardus.android.webview.gm.model.Script;
import at.pardus.android.webview.gm.store.ScriptStoreSQLite;

/** The in-app browser and the explore page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * The application context used for the intents and the script store.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void webViewLoadsTheUrlWithTheDefaultScriptAndUpGoesToMain() {
        // as the map's wind-station info window opens it
        String url = "https://windstation.example/code/avp/index.php?sid=ws1";
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, new Intent(ctx, WebViewActivity.class).putExtra("url", url)).setup().get();
        WebView web = w.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        ScriptStoreSQLite store = new ScriptStoreSQLite(ctx);
        // The store must be opened before getAll is called.
        store.open();
        Script[] scripts = store.getAll();
        // Exactly one script, so the browser adds the default script once and nothing else.
        assertEquals(1, scripts.length);
        // compared as they are (not printed)
        assertTrue(FlySafeHelper.getDefaultScriptSource().equals(scripts[0].getContent()));
        assertTrue(FlySafeHelper.getDefaultScriptUrl().equals(scripts[0].getDownloadurl()));

        shadowOf(w).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        // Up both starts MainActivity and finishes this page.
        assertTrue(w.isFinishing());
    }

    @Test
    public void exploreFromTheDrawerLoadsTheUsersExplorePage() throws Exception {
        // signIn returns the user's JSON, whose id the autologin parameter must carry.
        JSONObject me = ServerFixture.signIn(ctx, "Eva");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(R.id.nav_explore));
        // Built from the exact intent MainActivity started, so whatever that intent carries
        // reaches ExploreActivity.
        ExploreActivity e = Robolectric.buildActivity(ExploreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = e.findViewById(R.id.web);
        assertEquals("https://service.example/sites/explore/?__autologin=" + ServerFixture.userId(me), shadowOf(web).getLastLoadedUrl());

        shadowOf(e).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
        assertTrue(e.isFinishing());
    }
}
