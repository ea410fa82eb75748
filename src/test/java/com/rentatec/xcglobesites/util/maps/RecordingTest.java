/*
 * Tests GPS track recording end to end under Robolectric. The record helper signs a user in
 * through ServerFixture, opens MainActivity, fills the recording dialog and builds TrackingService
 * from the start intent the dialog fired. The fix helper then pushes one location through the
 * shadow LocationManager. Both helpers set the shared fields user, main and service, so every test
 * calls record before any fix. Results are checked in the IGC file named by the tracking_filename
 * preference, the server's live-track list, the foreground notification and the upload screen.
 */
package com.rentatec.xcglobesites.util.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import app.chat.FlySafeHelper;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private JSONObject user;
    private ActivityController<MainActivity> main;
    private ServiceController<TrackingService> service;

    @After
    public void destroyService() {
        // the running service is a static of the app: the next test starts without one
        if (service != null) service.destroy();
    }

    /** Opens the map, taps the record button and starts recording with these choices in the dialog. */
    private void record(boolean live, boolean igc, int gpsInterval, boolean pub) throws Exception {
        user = ServerFixture.signIn(app, "Rita");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.gpsrecord).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.livetrack)).setChecked(live);
        ((CheckBox) d.findViewById(R.id.igc)).setChecked(igc);
        ((SeekBar) d.findViewById(R.id.gpsinterval)).setProgress(gpsInterval);
        ((RadioButton) d.findViewById(pub ? R.id.pub : R.id.friends)).setChecked(true);
        d.findViewById(R.id.startrecording).performClick();
        // The dialog only asks for the service and Robolectric does not run it, so the service is
        // built here from that same queued intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        // Runs create before startCommand, the order Android uses; startId 1 is that of a first
        // start.
        service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
    }

    private void fix(double lat, double lon, double alt, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5);
        // 10 m/s, which the tests expect shown as 36 km/h (10 × 3.6).
        l.setSpeed(10);
        l.setTime(time);
        // Set from the same milliseconds, so both clocks of the fix agree.
        l.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Runs the callbacks that simulateLocation queued, so the fix is handled before this
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogStartsServiceThatWritesFixesAsIgcBRecords() throws Exception {
        // a phone zone whose date is not UTC's now: the IGC file is dated in UTC all the same
        SimpleDateFormat utc = new SimpleDateFormat("ddMMyy");
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        TimeZone phone = TimeZone.getDefault();
        // Picks a zone whose date differs from UTC's. Before noon UTC, Etc/GMT+12 (UTC−12; Etc
        // names invert the sign) is on the previous day: 09:00 UTC is 21:00 the day before. From
        // noon on, Etc/GMT-14 (UTC+14) is on the next day.
        TimeZone.setDefault(TimeZone.getTimeZone(Instant.now().atZone(ZoneOffset.UTC).getHour() < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            record(false, true, 2, false);
        } finally {
            // The default zone is JVM-wide, so it is put back even if record throws; only the
            // start of recording runs in the odd zone.
            TimeZone.setDefault(phone);
        }
        // The dialog's step 2 from record has become a 3000 ms interval on the GPS request.
        assertEquals(3000, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        fix(46.5, 8.25, 1500.4, 1709642096000L);    // 2024-03-05 12:34:56 UTC
        // Three seconds later and south-west of the equator and Greenwich, so the S and W letters
        // are checked too.
        fix(-33.75, -70.5, 820, 1709642099000L);

        File f = new File(FlySafeHelper.getPref(app, "tracking_filename"));
        assertEquals(app.getFilesDir(), f.getParentFile());
        assertTrue(f.getName(), f.getName().endsWith("-XFS.igc"));
        // 1709642096000 ms gives 12:34:56. 46.5° is 46° 30.000', written 4630000N, and 8.25° is
        // 00815000E. 1500.4 m gives 01500 in both altitude fields. The header date is today's UTC
        // date, not the fix date.
        assertEquals(Arrays.asList("AXFSTracker", "HFDTE" + utc.format(new Date()),
                "B1234564630000N00815000EA0150001500005",
                "B1234593345000S07030000WA0082000820005"), Files.readAllLines(f.toPath()));
    }

    @Test
    public void liveTrackingPostsFixesThatTheServerShowsPublicly() throws Exception {
        record(true, false, 0, true);
        fix(46.6, 8.1, 2000, System.currentTimeMillis());
        String uid = user.getString("uid");
        // A one-element array lets the lambda store the match, since captured locals must be
        // effectively final.
        JSONObject[] track = new JSONObject[1];
        ServerFixture.idleUntil(() -> {
            try {
                JSONArray all = new JSONArray(ServerFixture.get("https://backend.example/mobile/livetrack"));
                for (int i = 0; i < all.length(); i++) {
                    // Keeps the entry with this user's uid; until one appears, the check returns
                    // false.
                    if (uid.equals(all.getJSONObject(i).getString("uid"))) track[0] = all.getJSONObject(i);
                }
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return track[0] != null;
        });
        assertEquals("Rita", track[0].getString("pname"));
        assertEquals(46.6, track[0].getDouble("lat"), 1e-9);
        // The fix's 10 m/s appears as 36, its km/h value.
        assertEquals(36, track[0].getInt("speed"));
    }

    @Test
    public void notificationShowsTheFixAndItsStopActionStopsRecording() throws Exception {
        record(false, false, 0, false);
        // The notification below is looked up under this same id.
        assertEquals(21211, shadowOf(service.get()).getLastForegroundNotificationId());
        fix(46.5, 8.25, 1500, System.currentTimeMillis());
        Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(21211);
        // Coordinates are shown with four decimals and the altitude in whole metres.
        assertEquals("46.5000,8.2500 | 1500 m | 36 km/h", shadowOf(n).getContentText().toString());

        // Unwraps the first action's PendingIntent to the Intent it carries.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("stopRecording", stop.getAction());
        // Launching MainActivity with that intent must make the service stop itself.
        Robolectric.buildActivity(MainActivity.class, stop).setup();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void recordedFileShowsInTheUploadList() throws Exception {
        record(false, true, 0, false);
        fix(46.5, 8.25, 1500, System.currentTimeMillis());
        // Ends recording before the upload list is read; the field is cleared so that @After
        // doesn't destroy the service again.
        service.destroy();
        service = null;
        String name = new File(FlySafeHelper.getPref(app, "tracking_filename")).getName();

        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_upload, 0);
        // Lets the fragment change complete before its view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.get().getSupportFragmentManager().findFragmentById(R.id.flContent).getView().findViewById(R.id.list);
        // The list fills later, so the test waits until a row exists.
        ServerFixture.idleUntil(() -> list.getChildCount() > 0);
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.filename)).getText().toString());
    }
}
