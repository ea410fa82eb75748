/*
 * Robolectric tests of the upload list, which lists track files from device folders and marks
 * which of them the server already has. Each test signs in a fresh user, writes track files to
 * external storage with a chosen age, opens the list from the drawer, and drives the dialogs with
 * button clicks. It then reads the result both from the list rows and from the server's answers.
 * The controller and main fields are set by open() and must be read only after it runs. dialog()
 * and click() idle the main looper, so that dialogs posted by a click exist before they are looked
 * up.
 */
package app.social;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.FlightActivity;
import com.rentatec.xcglobesites.activity.IGCMap;
import com.rentatec.xcglobesites.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;

@RunWith(RobolectricTestRunner.class)
public class UploadFragmentTest {

    /**
     * The application context, shared by the preference calls and the sign-in.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The folder the list scans by default. Files written here show up without any folder being
     * added.
     */
    private final File xctrack = new File(Environment.getExternalStorageDirectory(), "XCTrack/Tracklogs");
    private JSONObject user;
    /**
     * Kept so that a test can pause and resume the activity around a delivered result.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each test works with a new user whose "user" preference is
        // set and whose upload history is empty.
        user = ServerFixture.signIn(ctx, "Una");
    }

    private static File write(File dir, String name, String text, long minutesAgo) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        // The modification time is set minutesAgo minutes in the past. With 30 and 1, for example,
        // the second file is the newer one, which decides where it sits in the list.
        f.setLastModified(System.currentTimeMillis() - minutesAgo * 60000);
        return f;
    }

    /** Opens "Upload flights" from the drawer (the first visit also shows the settings). */
    private ListView open(boolean firstVisit) {
        // The preference holds whether the settings have already been shown. Saving !firstVisit
        // makes a first visit show the settings dialog and a later visit skip it.
        FlySafeHelper.savePrefBool(ctx, "upload_settings_show_once", !firstVisit);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_upload, 0);
        idle();
        // Clears the activity starts that happened while the screen opened. A later
        // getNextStartedActivity then returns only what the test itself triggered.
        shadowOf(main).clearNextStartedActivities();
        return main.findViewById(R.id.list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // A click only posts the dialog to the main looper. Idling first makes sure the latest
        // dialog is the one the click opened.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private static TextView text(ListView list, int row, int id) {
        // The row index counts the list's child views as laid out, which match the adapter
        // positions only while the list is not scrolled.
        return list.getChildAt(row).findViewById(id);
    }

    @Test
    public void listShowsLocalFilesWithServerState() throws Exception {
        // A 60-fix track lasts ten minutes at one fix every 10 s.
        String flown = ServerFixture.igc("030721", 46.413, 8.117, 60);
        // known to the server by its md5 only
        ServerFixture.upload(user, "other-name.igc", flown, Map.of());
        // The local file has a different name from the one the server received, so the server must
        // recognise the flight by its content alone.
        write(xctrack, "flown.igc", flown, 30);
        ListView list = open(false);
        ServerFixture.idleUntil(() -> text(list, 0, R.id.status).length() > 0);
        // Once recognised, the row's status text begins with the takeoff name and a separator, and
        // the row is coloured green.
        assertTrue(text(list, 0, R.id.status).getText().toString().startsWith("Fiesch Kuehboden • "));
        assertEquals(main.getColor(R.color.green200), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        // a folder added through the document tree picker
        File added = new File(Environment.getExternalStorageDirectory(), "Flights");
        // The upper-case extension is kept, which checks that the scan accepts it. The file is 1
        // minute old, so it is newer than the other file.
        write(added, "new.IGC", ServerFixture.igc("040721", 46.413, 8.117, 60), 1);
        shadowOf(main).clickMenuItem(R.id.addfolder);
        click(dialog(), BUTTON_NEUTRAL);
        // The neutral button of the folder dialog opens the system document-tree picker.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The activity is paused before the result arrives and resumed after it, as on a device.
        // The list is then rebuilt on resume with the new folder included.
        controller.pause();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(added)));
        controller.resume();
        idle();
        // The newly added file is row 0, ahead of the 30-minute-old file, so newer files come
        // first. A file the server does not know hides its status.
        assertEquals("new.IGC", text(list, 0, R.id.filename).getText());
        assertEquals(View.GONE, text(list, 0, R.id.status).getVisibility());
    }

    @Test
    public void singleUploadSendsGliderPrivacyNoteAndFriendsToNotify() throws Exception {
        JSONObject bob = ServerFixture.newUser("Bob");
        // One friend is placed in the cached friend list, so that the notify picker has an entry
        // to choose.
        LocationPrefs.putPref(ctx, "cache_friends_json_v1", "[{\"fname\":\"Bob\",\"friend\":\"" + bob.getString("uid") + "\"}]");
        // Glider names offered by the autocomplete come from this preference.
        FlySafeHelper.savePrefString(ctx, "glider_autocomplete", "[\"Ozone Rush 6\",\"Ozone Zeno\"]");
        write(xctrack, "one.igc", ServerFixture.igc("050721", 46.413, 8.117, 60), 30);
        ListView list = open(false);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog upload = dialog();
        AutoCompleteTextView glider = upload.findViewById(R.id.gmodel);
        glider.setText("rush");
        // Autocomplete filtering runs off the main thread. The wait ends when "rush" matches only
        // one stored name, and that name is then set as the text.
        ServerFixture.idleUntil(() -> glider.getAdapter().getCount() == 1);
        glider.setText((String) glider.getAdapter().getItem(0));
        // Privacy position 2 is checked on the server below as "unlisted".
        upload.<Spinner>findViewById(R.id.privacy).setSelection(2);
        idle();
        upload.findViewById(R.id.notify).performClick();
        // The notify button opens a second dialog. Picking its first row selects the only cached
        // friend.
        dialog().<ListView>findViewById(R.id.list).performItemClick(null, 0, 0);
        upload.<EditText>findViewById(R.id.flightnote).setText("Thermals all day");
        click(upload, BUTTON_POSITIVE);
        // The row's tag is set to the flight id once the upload has succeeded, so a tag that is
        // not null marks completion.
        ServerFixture.idleUntil(() -> list.getChildAt(0).getTag() != null);

        String fid = (String) list.getChildAt(0).getTag();
        JSONObject flight = new JSONObject(ServerFixture.get("https://tracks.example/flight/view/" + fid + "/" + ServerFixture.userId(user)));
        assertEquals("Ozone Rush 6", flight.getJSONObject("flight").getString("gname"));
        assertEquals("unlisted", flight.getJSONObject("flight").getString("privacy"));
        assertTrue(flight.getJSONObject("note").getString("note").contains("Thermals all day"));
        // The friend's flights for the track's day include the new flight id, which shows that
        // choosing the friend in the notify list reached the server.
        assertTrue(ServerFixture.get("https://app.example/mobile/flights/" + ServerFixture.userId(bob) + "/2021-07-05").contains("\"id\":\"" + fid + "\""));

        // "my gliders": pick, then remove
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog again = dialog();
        // The field is cleared, so the name can only come back from the history of used gliders.
        again.<EditText>findViewById(R.id.gmodel).setText("");
        again.findViewById(R.id.history).performClick();
        dialog().<ListView>findViewById(R.id.list).performItemClick(null, 0, 0);
        assertEquals("Ozone Rush 6", again.<EditText>findViewById(R.id.gmodel).getText().toString());
        again.findViewById(R.id.history).performClick();
        // The rm button on the first history row removes the glider that the upload saved, which
        // leaves the "mygliders" set empty.
        dialog().<ListView>findViewById(R.id.list).getChildAt(0).findViewById(R.id.rm).performClick();
        assertTrue(FlySafeHelper.getPrefStringSet(ctx, "mygliders").isEmpty());
    }

    @Test
    public void fabUploadsAllNewFiles() throws Exception {
        write(xctrack, "a.igc", ServerFixture.igc("060721", 46.659, 8.054, 60), 30);
        write(xctrack, "b.igc", ServerFixture.igc("070721", 46.659, 8.054, 60), 20);
        ListView list = open(false);
        // The warning view is clicked before the upload button in the tests.
        main.findViewById(R.id.upwarn).performClick();
        main.findViewById(R.id.fab).performClick();
        // The upload button asks for confirmation first. Nothing is sent until the positive button
        // is clicked.
        click(dialog(), BUTTON_POSITIVE);
        // Both rows need a status. Each file gets its own answer, and the wait covers both
        // uploads.
        ServerFixture.idleUntil(() -> text(list, 0, R.id.status).length() > 0 && text(list, 1, R.id.status).length() > 0);
        assertTrue(text(list, 1, R.id.status).getText().toString().startsWith("Grindelwald First"));
        String uploads = ServerFixture.get("https://tracks.example/mobile/uploads/" + ServerFixture.userId(user));
        // The server's upload list names both files by their local names.
        assertTrue(uploads.contains("\"a.igc\"") && uploads.contains("\"b.igc\""));
    }

    @Test
    public void uploadedFileOffersPreviewAndItsFlight() throws Exception {
        String track = ServerFixture.igc("080721", 46.413, 8.117, 60);
        String fid = ServerFixture.upload(user, "shown.igc", track, Map.of());
        File f = write(xctrack, "shown.igc", track, 30);
        ListView list = open(false);
        // The test waits for the tag, because the flight id must be known before the dialog can
        // offer the flight.
        ServerFixture.idleUntil(() -> list.getChildAt(0).getTag() != null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The neutral button opens the local file in IGCMap. The negative button opens the
        // uploaded flight in FlightActivity, using the id the server returned.
        click(dialog(), BUTTON_NEUTRAL);
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(IGCMap.class.getName(), preview.getComponent().getClassName());
        assertEquals(Uri.fromFile(f), preview.getData());
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(dialog(), BUTTON_NEGATIVE);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(FlightActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(fid, show.getStringExtra("fid"));
    }

    @Test
    public void longClickSharesAndDeletes() throws Exception {
        File f = write(xctrack, "old.igc", ServerFixture.igc("090721", 46.413, 8.117, 60), 30);
        ListView list = open(false);
        // The listener is called directly, because Robolectric has no long-press gesture on list
        // rows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        click(dialog(), BUTTON_NEUTRAL);
        // Sharing starts a chooser. The actual ACTION_SEND intent is wrapped inside it as
        // EXTRA_INTENT, and it carries the file URI as its stream.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The positive button deletes the file from disk and from the adapter. The list is then
        // empty without being reopened.
        click(dialog(), BUTTON_POSITIVE);
        assertFalse(f.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void settingsAreStoredAndShownAgain() {
        open(true);
        AlertDialog settings = dialog();
        CheckBox auto = settings.findViewById(R.id.auto);
        assertFalse(auto.isChecked());
        auto.setChecked(true);
        // The choices are stored as soon as they are made, with no save button. After an idle, the
        // preferences already hold them: gtype position 6 reads back as "8" and privacy position 3
        // as "friends".
        settings.<Spinner>findViewById(R.id.gtype).setSelection(6);
        settings.<Spinner>findViewById(R.id.privacy).setSelection(3);
        idle();
        assertTrue(FlySafeHelper.getPrefBool(ctx, "upload_auto", false));
        assertEquals("8", FlySafeHelper.getUploadGt2(ctx));
        assertEquals("friends", FlySafeHelper.getUploadPrivacy(ctx));
        settings.dismiss();
        shadowOf(main).clickMenuItem(R.id.settings);
        // Opening the settings again from the menu restores the stored glider type as spinner
        // position 6.
        assertEquals(6, dialog().<Spinner>findViewById(R.id.gtype).getSelectedItemPosition());
    }
}
