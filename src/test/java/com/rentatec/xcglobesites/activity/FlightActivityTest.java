/*
 * Robolectric tests that drive FlightActivity, and WebViewActivity's link hand-off, against
 * flights uploaded through ServerFixture. Each test signs in a user and uploads an IGC track, then
 * opens the activity and waits with open() until the map polyline exists. It then acts through
 * views, menu items or dialogs and checks the result twice: in the UI and in the server's JSON
 * view of the flight. The helpers idle the main looper or poll through ServerFixture.idleUntil,
 * because map loading and server calls finish asynchronously. Signed-in state lives in prefs
 * written by ServerFixture.signIn or LocationPrefs, so a test's user must be set before the
 * activity is built.
 */
package com.rentatec.xcglobesites.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.jjoe64.graphview.GraphView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.stfalcon.chatkit.messages.MessageInput;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;

/** FlightActivity on flights uploaded to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlightActivityTest {

    /**
     * The application context holds the prefs that signIn, LocationPrefs and FlySafeHelper write,
     * so every activity built in a test sees the same signed-in user.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Uploads a 60-fix track (10 min) at Fiesch for the user; returns the flight id. */
    private static String upload(JSONObject user, String ddMMyy, String... params) throws Exception {
        // The varargs are read as key, value pairs, so "glider", "Ozone Rush 6" becomes one form
        // field; an odd count makes params[i + 1] run past the end and throws.
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
        return ServerFixture.upload(user, "t.igc", ServerFixture.igc(ddMMyy, 46.413, 8.117, 60), p);
    }

    /**
     * Builds the view URL from the flight id and the viewer's id, so owner-only or
     * privacy-dependent fields reflect who is asking.
     */
    private static JSONObject serverView(String fid, JSONObject viewer) throws Exception {
        return new JSONObject(ServerFixture.get("https://tracks.example/flight/view/" + fid + "/" + ServerFixture.userId(viewer)));
    }

    /**
     * A predicate that may throw, so lambdas can call JSON getters directly; a missing key then
     * counts as a failed check rather than aborting the wait.
     */
    private interface Check {
        boolean holds(JSONObject view) throws Exception;
    }

    /** Runs the app until the server's view of the flight passes the check. */
    private static void awaitServer(String fid, JSONObject viewer, Check check) throws Exception {
        // Each poll refetches the view, and any exception from the fetch or the check yields
        // false, so a key that is absent until the server updates just keeps the loop going.
        ServerFixture.idleUntil(() -> {
            try {
                return check.holds(serverView(fid, viewer));
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static GoogleMap map(FlightActivity a) {
        // One-element array because the lambda can only write to an effectively final holder;
        // stays null if the callback was not delivered by the idle below.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync posts its callback, so the main looper must run before map[0] is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Starts FlightActivity with the intent and waits until it has drawn. */
    private FlightActivity open(Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume; setClass forces the
        // target, so deep-link intents built with only an action and URI still open
        // FlightActivity.
        FlightActivity a = Robolectric.buildActivity(FlightActivity.class, intent.setClass(ctx, FlightActivity.class)).setup().get();
        GoogleMap m = map(a);
        // The first polyline marks that the track arrived from the server and was drawn, which
        // every test's assertions depend on.
        ServerFixture.idleUntil(() -> !m.getPolylines().isEmpty());
        return a;
    }

    private FlightActivity open(String fid) throws Exception {
        return open(new Intent().putExtra("fid", fid));
    }

    /** The options menu as the activity builds it. */
    private static android.view.Menu menu(FlightActivity a) {
        // A fresh PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so item
        // visibility can be read without showing a menu.
        android.view.Menu m = new android.widget.PopupMenu(a, a.findViewById(R.id.root)).getMenu();
        a.onCreateOptionsMenu(m);
        return m;
    }

    private static View latestDialog() {
        // Reads whichever dialog the activity opened most recently, so it must be called right
        // after the action that opens it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so work posted by the button handler, such as starting a request
        // or finishing, has run before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTrackGraphAndInfoOfAnUploadedFlight() throws Exception {
        JSONObject me = ServerFixture.signIn(ctx, "Pia Pilot");
        String fid = upload(me, "010624", "glider", "Ozone Rush 6");
        FlightActivity a = open(fid);

        // The server's trk array is the reference: the polyline must have one point per fix, and
        // the first point's latitude must match to 1e-9.
        JSONArray trk = serverView(fid, me).getJSONArray("trk");
        Polyline track = map(a).getPolylines().get(0);
        assertEquals(trk.length(), track.getPoints().size());
        assertEquals(trk.getJSONObject(0).getDouble("lat"), track.getPoints().get(0).latitude, 1e-9);
        GraphView graph = a.findViewById(R.id.graph);
        // The graph carries exactly two series before any cursor is added; the cursor test relies
        // on the next one being index 2.
        assertEquals(2, graph.getSeries().size());
        series.LineGraphSeries alt = (series.LineGraphSeries) graph.getSeries().get(0);
        // The first series is taken as altitude and compared with the last fix's alt, which the
        // upload is expected to make the highest.
        assertEquals(trk.getJSONObject(trk.length() - 1).getInt("alt"), alt.getHighestValueY(), 0);
        assertEquals("Pia Pilot - Fiesch Kuehboden", a.getTitle().toString());

        shadowOf(a).clickMenuItem(R.id.info);
        View info = latestDialog();
        assertEquals("Pia Pilot", text(info, R.id.pilot));
        assertEquals("Fiesch Kuehboden", text(info, R.id.site));
        assertEquals("Ozone Rush 6", text(info, R.id.glider));
        assertTrue(text(info, R.id.score).endsWith(" pts"));
        // Take-off and landing altitudes are the first and last fixes' alt with an "m" suffix,
        // e.g. 1440 becomes "1440m".
        assertEquals(trk.getJSONObject(0).getInt("alt") + "m", text(info, R.id.talt));
        assertEquals(trk.getJSONObject(trk.length() - 1).getInt("alt") + "m", text(info, R.id.lalt));
    }

    @Test
    public void likesAndUnlikesAndListsLikers() throws Exception {
        // The flight belongs to a different user than the one signed in, so the like is counted
        // for the viewer and not for the owner.
        String fid = upload(ServerFixture.newUser("Pia Pilot"), "020624");
        JSONObject me = ServerFixture.signIn(ctx, "Lea Liker");
        FlightActivity a = open(fid);

        a.findViewById(R.id.imglike).performClick();
        awaitServer(fid, me, v -> v.getJSONArray("likes").length() == 1);
        assertEquals("1 likes", text(a.getWindow().getDecorView(), R.id.numlikes));
        a.findViewById(R.id.numlikes).performClick();
        ListView likers = latestDialog().findViewById(R.id.list);
        View row = likers.getAdapter().getView(0, null, likers);
        assertEquals("Lea Liker", text(row, R.id.name));
        ShadowDialog.getLatestDialog().dismiss();

        // A second click on the like icon asks for confirmation before unliking, so the positive
        // button must be clicked before the count can drop to 0.
        a.findViewById(R.id.imglike).performClick();
        clickPositive();
        awaitServer(fid, me, v -> v.getJSONArray("likes").length() == 0);
        assertEquals("0 likes", text(a.getWindow().getDecorView(), R.id.numlikes));
    }

    @Test
    public void postsACommentSeenInTheListAndTheLatestCommentedFeed() throws Exception {
        String fid = upload(ServerFixture.newUser("Pia Pilot"), "030624");
        JSONObject me = ServerFixture.signIn(ctx, "Cem Commenter");
        FlightActivity a = open(fid);

        a.findViewById(R.id.numcomments).performClick();
        View dialog = latestDialog();
        MessageInput input = dialog.findViewById(R.id.input);
        input.getInputEditText().setText("Nice climb!");
        // The test submits by clicking the first child of MessageInput after filling its edit
        // text.
        input.getChildAt(0).performClick();
        ListView list = dialog.findViewById(R.id.list);
        // Posting is asynchronous; the list fills only once the server answers and the adapter is
        // refreshed.
        ServerFixture.idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cem Commenter", text(row, R.id.name));
        assertEquals("Nice climb!", text(row, R.id.comment));

        // The latest-commented feed is expected to list the flight just commented on first.
        JSONArray feed = new JSONArray(ServerFixture.get("https://backend.example/mobile/latestcommented/" + ServerFixture.userId(me)));
        assertEquals(fid, feed.getJSONObject(0).getString("id"));
    }

    @Test
    public void addsThePilotAsFriend() throws Exception {
        JSONObject pilot = ServerFixture.newUser("Pia Pilot");
        String fid = upload(pilot, "040624");
        ServerFixture.signIn(ctx, "Fritz Friend");
        FlightActivity a = open(fid);

        assertEquals(View.VISIBLE, a.findViewById(R.id.addfriend).getVisibility());
        a.findViewById(R.id.addfriend).performClick();
        clickPositive();
        // Quoting the uid makes the search match a whole JSON string in the cached friends list,
        // not a fragment of a longer id.
        String uid = "\"" + pilot.getString("uid") + "\"";
        // The friends cache pref is polled because the add completes asynchronously, and the
        // button is hidden only after that.
        ServerFixture.idleUntil(() -> LocationPrefs.getPrefOr(ctx, "cache_friends_json_v1", "").contains(uid));
        assertEquals(View.GONE, a.findViewById(R.id.addfriend).getVisibility());
    }

    @Test
    public void sharesTheFlightLinkAndOpensKmlAndIgc() throws Exception {
        JSONObject me = ServerFixture.signIn(ctx, "Pia Pilot");
        String fid = upload(me, "050624");
        FlightActivity a = open(fid);

        shadowOf(a).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share action starts a chooser, and the real SEND intent is wrapped inside its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://tracks.example/flight/view/" + fid + "/", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(a).clickMenuItem(R.id.kml);
        Intent kml = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, kml.getAction());
        assertTrue(ServerFixture.get(kml.getDataString()).contains("<LineString>"));
        shadowOf(a).clickMenuItem(R.id.igc);
        // The IGC header date line is built from the upload's date string, so finding it shows the
        // file served is the uploaded track.
        assertTrue(ServerFixture.get(shadowOf(a).getNextStartedActivity().getDataString()).contains("HFDTE050624"));
    }

    @Test
    public void ownerEditsTheFlightOnTheServer() throws Exception {
        JSONObject me = ServerFixture.signIn(ctx, "Pia Pilot");
        // Glider suggestions are stored before the activity opens so the edit dialog's
        // autocomplete adapter is built from them.
        FlySafeHelper.savePrefString(ctx, "glider_autocomplete", "[\"Ozone Rush 6\",\"Advance Iota 2\"]");
        String fid = upload(me, "060624");
        FlightActivity a = open(fid);

        shadowOf(a).clickMenuItem(R.id.editdetails);
        View dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.privacy)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.site)).setSelection(1);
        AutoCompleteTextView glider = dialog.findViewById(R.id.glider);
        glider.setText("iota");
        // Autocomplete filtering runs posted work, so the looper must idle before the adapter
        // holds the filtered match for "iota".
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Advance Iota 2", glider.getAdapter().getItem(0).toString());
        glider.setText("Advance Iota 2");
        ((EditText) dialog.findViewById(R.id.flightnote)).setText("Windy start");
        // The chosen site name is read before the positive click dismisses the dialog.
        String site2 = (String) ((Spinner) dialog.findViewById(R.id.site)).getSelectedItem();
        clickPositive();

        // The privacy spinner's position 2 is expected to save as "unlisted"; the wait ends when
        // the server shows it.
        awaitServer(fid, me, v -> v.getJSONObject("flight").getString("privacy").equals("unlisted"));
        JSONObject view = serverView(fid, me);
        assertEquals("Advance Iota 2", view.getJSONObject("flight").getString("gname"));
        assertEquals(site2, view.getJSONObject("flight").getString("sname"));
        assertEquals("Windy start", view.getJSONObject("note").getString("note"));

        // an edit the server refuses (the flight is gone) closes the loading dialog
        Dialog reloading = ShadowDialog.getLatestDialog();
        // The progress dialog from the first save must close first, so the one found after the
        // next click is a new dialog.
        ServerFixture.idleUntil(() -> !reloading.isShowing());
        // Deleting the flight directly on the server makes the next edit fail, which tests the
        // failure path of the save.
        ServerFixture.post("https://tracks.example/flight/edit/" + fid + "/" + ServerFixture.userId(me), "delete=on");
        shadowOf(a).clickMenuItem(R.id.editdetails);
        clickPositive();
        Dialog loading = ShadowDialog.getLatestDialog();
        ServerFixture.idleUntil(() -> !loading.isShowing());
    }

    @Test
    public void ownerDeletesTheFlight() throws Exception {
        JSONObject me = ServerFixture.signIn(ctx, "Pia Pilot");
        String fid = upload(me, "070624");
        FlightActivity a = open(fid);

        shadowOf(a).clickMenuItem(R.id.delete);
        clickPositive();
        // The activity is expected to finish immediately on confirming, while the server delete
        // completes asynchronously.
        assertTrue(a.isFinishing());
        // The view of a deleted flight carries an "error" key.
        awaitServer(fid, me, v -> v.has("error"));
    }

    /** A walk of 10 min up 60 m, then the fixture's flight: a hike & fly track. */
    private static String hikeAndFly(String ddMMyy) {
        // IGC text with an A record and an HFDTE date header, followed by B fix records.
        StringBuilder s = new StringBuilder("AXXX001 fixture\r\nHFDTE" + ddMMyy + "\r\n");
        for (int i = 0; i < 60; i++) {
            // Fixes start at 11:50:00 and are 10 s apart, so 60 fixes span ten minutes. Latitude
            // is in thousandths of a minute: i = 0 gives (0.413 - 0.0012) * 60000 = 24708, written
            // as 46 degrees 24.708 minutes, and each step moves 0.00002 degrees north.
            int secs = 11 * 3600 + 50 * 60 + i * 10, milliMin = (int) Math.round((0.413 - (60 - i) * 0.00002) * 60000);
            // B record layout: HHMMSS, latitude DDMMmmmN, longitude DDDMMmmmE (8 degrees 7.020
            // minutes, i.e. 8.117), validity A, then pressure and GNSS altitude, both 1440 + i, so
            // 1440 to 1499 m.
            s.append(String.format(java.util.Locale.ROOT, "B%02d%02d%02d46%05dN00807020EA%05d%05d\r\n",
                    secs / 3600, secs / 60 % 60, secs % 60, milliMin, 1440 + i, 1440 + i));
        }
        String fly = ServerFixture.igc(ddMMyy, 46.413, 8.117, 60);
        // Skips the fixture's A and header lines by cutting at its first "\nB", so only its B
        // records follow the walk; if no B line existed, indexOf returns -1 and the whole text
        // would be appended.
        return s + fly.substring(fly.indexOf("\nB") + 1);
    }

    @Test
    public void opensFlightAndHikeDeepLinks() throws Exception {
        JSONObject me = ServerFixture.signIn(ctx, "Hugo Hiker");
        String fid = ServerFixture.upload(me, "h.igc", hikeAndFly("080624"), new HashMap<>());

        // The query string must not affect resolution or which flight opens.
        Intent flight = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paragliding.example/flight/view/" + fid + "?ref=mail"));
        // Resolution through the package manager checks the manifest's intent filter, not just the
        // explicit class that open() sets.
        assertEquals(FlightActivity.class.getName(), ctx.getPackageManager().resolveActivity(flight, 0).activityInfo.name);
        FlightActivity a = open(flight);
        assertEquals("Hugo Hiker - Fiesch Kuehboden", a.getTitle().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.graph).getVisibility());

        Intent hike = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracks.example/hikeandfly/view/" + fid));
        assertEquals(FlightActivity.class.getName(), ctx.getPackageManager().resolveActivity(hike, 0).activityInfo.name);
        a = open(hike);
        // The hike and fly view hides the altitude graph but still draws a single track polyline.
        assertEquals(View.GONE, a.findViewById(R.id.graph).getVisibility());
        assertEquals(1, map(a).getPolylines().size());
        shadowOf(a).clickMenuItem(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing keeps the hike-and-fly path, so the link follows the view that was opened.
        assertEquals("https://tracks.example/hikeandfly/view/" + fid + "/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webViewLinksOfOtherContestsOpenTheFlight() throws Exception {
        JSONObject me = ServerFixture.signIn(ctx, "Pia Pilot");
        String fid = upload(me, "090624");
        // the second one's Base64 holds a "/"
        for (String url : new String[]{"https://www.xcontest.org/world/en/flights/detail:pia/9.6.2024/12:00/" + fid,
                "https://www.xcontest.org/world/en/flights/detail:pia/9.6.2024/12:00/?id=" + fid,
                "https://www.leonardo.example/leonardo/flight/" + fid, "https://app.example/notif/xcg/" + fid + "/"}) {
            // Each URL is handed to WebViewActivity, which is expected to recognise it as a flight
            // link, start FlightActivity with the id as "fid", and finish.
            WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, new Intent(ctx, WebViewActivity.class).putExtra("url", url)).setup().get();
            ServerFixture.idleUntil(w::isFinishing);
            Intent next = shadowOf(w).getNextStartedActivity();
            assertEquals(FlightActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(fid, next.getStringExtra("fid"));
        }
    }

    @Test
    public void graphTapAndSeekMoveTheCursorToThatPoint() throws Exception {
        JSONObject me = ServerFixture.signIn(ctx, "Pia Pilot");
        FlightActivity a = open(upload(me, "100624"));
        GraphView graph = a.findViewById(R.id.graph);
        SeekBar seek = a.findViewById(R.id.seek);
        List<LatLng> track = map(a).getPolylines().get(0).getPoints();
        // drawing registers the points a tap can hit; the tap is on the ground line, mid-graph
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        // Tap point: horizontal middle of the content area, at its bottom edge.
        float x = graph.getGraphContentLeft() + graph.getGraphContentWidth() / 2f, y = graph.getGraphContentTop() + graph.getGraphContentHeight();
        long t = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ServerFixture.idleUntil(() -> seek.getProgress() > 0);

        // The viewport's x at mid-width; the new third series (the cursor) must sit within 20000
        // x-units of it.
        double tapped = graph.getViewport().getMinX(false) + (graph.getViewport().getMaxX(false) - graph.getViewport().getMinX(false)) / 2;
        double cursor = graph.getSeries().get(2).getLowestValueX();
        assertEquals(tapped, cursor, 20000);
        // The seek bar is a 0 to 100 percentage of the track, e.g. 60 points at progress 50 gives
        // index 30, where the marker must be.
        int index = track.size() * seek.getProgress() / 100;
        assertEquals(track.get(index), map(a).getMarkers().get(0).getPosition());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pdata).getVisibility());

        // Progress 100 must map to the last point rather than run past the end, and put the cursor
        // at the viewport's maximum x.
        seek.setProgress(100);
        assertEquals(track.get(track.size() - 1), map(a).getMarkers().get(0).getPosition());
        assertEquals(graph.getViewport().getMaxX(false), graph.getSeries().get(2).getLowestValueX(), 0);
    }

    @Test
    public void onlyTheOwnerEditsAndTheDialogKeepsPrivacyAndScore() throws Exception {
        JSONObject pilot = ServerFixture.newUser("Pia Pilot");
        String fid = upload(pilot, "110624", "privacy", "unlisted");
        ServerFixture.signIn(ctx, "Otto Other");
        FlightActivity a = open(fid);
        // Otto is not the owner, so edit and delete are hidden; menu() rebuilds the menu each
        // time, reflecting the current user.
        assertFalse(menu(a).findItem(R.id.editdetails).isVisible());
        assertFalse(menu(a).findItem(R.id.delete).isVisible());

        // Writing the pilot's JSON as "user" makes the app treat the pilot as signed in; a new
        // activity is opened so the menu is rebuilt for that user.
        LocationPrefs.putPref(ctx, "user", pilot.toString());
        a = open(fid);
        assertTrue(menu(a).findItem(R.id.delete).isVisible());
        shadowOf(a).clickMenuItem(R.id.editdetails);
        View dialog = latestDialog();
        assertEquals(FlySafeHelper.privacyToCode("unlisted"), ((Spinner) dialog.findViewById(R.id.privacy)).getSelectedItemPosition());
        int type = serverView(fid, pilot).getJSONObject("flight").getInt("type");
        // The points spinner is zero-based while the flight's type starts at 1, so type 1 is
        // position 0.
        assertEquals(type - 1, ((Spinner) dialog.findViewById(R.id.points)).getSelectedItemPosition());
        clickPositive();
        // Saving shows a ProgressDialog; the wait ends once it is the latest dialog and closed.
        ServerFixture.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        JSONObject flight = serverView(fid, pilot).getJSONObject("flight");
        assertEquals("unlisted", flight.getString("privacy"));
        // Saving without changes must keep both the privacy and the scoring type the server had.
        assertEquals(type, flight.getInt("type"));
    }
}
