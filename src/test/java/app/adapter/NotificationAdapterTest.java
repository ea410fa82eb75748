/*
 * Checks that the notification list adapter binds each JSON notification's title and message and
 * that a row click opens the screen its URL selects. The items are set through setItems, then each
 * position is bound to a freshly created holder and clicked. The intent each click started is
 * taken from the activity's shadow and checked.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {

    /**
     * Builds one notification with an empty picture and an age of 120. Only the id and URL vary
     * between rows.
     */
    private static JSONObject row(int id, String url) throws Exception {
        return new JSONObject().put("id", id).put("pic", "").put("title", "Title " + id).put("msg", "Message " + id)
                .put("age", 120).put("url", url);
    }

    @Test
    public void rowsShowTheirTextsAndOpenWhatTheirUrlNames() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationAdapter adapter = new NotificationAdapter(app, null);
        // The plain string entry is not a JSON object and is dropped, so five entries give four
        // items. Later positions shift down by one.
        adapter.setItems(new JSONArray().put(row(1, "https://tracks.example/flight/view/77/x")).put("not an object")
                .put(row(2, "https://app.example/friends/locate/1002")).put(row(3, "https://app.example/notif/xcg/5"))
                .put(row(4, "https://tracks.example/flight/view?fid=78")));
        assertEquals(4, adapter.getItemCount());

        // a flight-view URL without a flight id segment opens in the web view
        String[] expected = {"FlightActivity", "MainActivity", "WebViewActivity", "WebViewActivity"};
        // Position 0 carries a flight id in its path and must open the flight screen with fid
        // "77". Position 1 is a friend-locate link, which goes to the main screen as ACTION_VIEW.
        // The others pass their whole URL to the web view.
        for (int i = 0; i < 4; i++) {
            // A new holder per position, with view type 0, keeps one row's bound state from
            // leaking into the next check.
            NotificationAdapter.NotificationHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(adapter.getItem(i).getString("title"), holder.title.getText().toString());
            assertEquals(adapter.getItem(i).getString("msg"), holder.message.getText().toString());
            holder.itemView.performClick();
            // getNextStartedActivity removes the intent from the shadow's queue, so each loop pass
            // sees only the activity its own click started.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals("com.rentatec.xcglobesites.activity." + expected[i], started.getComponent().getClassName());
            if (i == 0) {
                assertEquals("77", started.getStringExtra("fid"));
            } else if (i == 1) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
            } else {
                assertEquals(adapter.getItem(i).getString("url"), started.getStringExtra("url"));
            }
        }
    }
}
