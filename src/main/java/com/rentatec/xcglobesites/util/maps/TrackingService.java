/*
 * A foreground service that listens for GPS fixes, shows the latest fix in an ongoing
 * notification, and can do two optional things with each fix: post it to a live tracking server at
 * a throttled rate, and append it as an IGC B record to a local file. The first onStartCommand
 * puts the service in the foreground and publishes the static instance. onCreate and
 * onStartCommand both request location updates. Each onLocationChanged stores the fix, rebuilds
 * the notification, asks isLiveTrackDue whether to post, and may hand the fix to a background
 * LocationPostTask. The intervals and on/off switches all come from preferences read through
 * FlySafeHelper.
 */
package com.rentatec.xcglobesites.util.maps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.MainActivity;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.chat.FlySafeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {
    /**
     * Set by the first onStartCommand and cleared in onDestroy, so getInstance returns null
     * whenever the service is not running in the foreground.
     */
    private static TrackingService instance;
    static final private String TAG = TrackingService.class.getSimpleName();

    private LocationManager locationManager;
    private NotificationManager notificationManager;
    private Notification notification;
    final private int updateIntervalMs   = 4000;
    /**
     * Passed to requestLocationUpdates; with zero, updates arrive on the time interval alone, even
     * when the device is not moving.
     */
    final private int minDistanceMeters = 0;
    /**
     * Most recent fix, read by buildNotification and the IGC writer; while it is null, the
     * notification keeps its waiting text.
     */
    private Location lastLocation;
    private LocationPostTask postTask = null;

    /**
     * Runs the network post off the main thread; an AsyncTask instance can only execute once, so
     * onLocationChanged creates a new one for every post.
     */
    private class LocationPostTask extends AsyncTask<Location, Void, Void> {
        protected Void postLocation(Location... args) {
            Location loc = args[0];
            // Posts the location to the livetrack server

            try {
                JSONObject locjson = new JSONObject();

                // All values are sent as strings; the time is epoch milliseconds from the fix.
                locjson.put("id", FlySafeHelper.getUserId(getApplicationContext()));
                locjson.put("lat", "" + loc.getLatitude());
                locjson.put("lon", "" + loc.getLongitude());
                locjson.put("accuracy", "" + loc.getAccuracy());
                locjson.put("alt", "" + loc.getAltitude());
                // Converts m/s to km/h, for example 10 m/s becomes 36.0.
                locjson.put("speed", "" + loc.getSpeed() * 3.6);
                locjson.put("heading", "" + loc.getBearing());
                locjson.put("time", "" + loc.getTime());
                locjson.put("track", loc.getProvider() + " " + android.os.Build.MODEL);

                // Each extra becomes its own JSON field; onLocationChanged sets the "public" and
                // "livetrack" flags here before posting.
                if (loc.getExtras() != null) {
                    for (String key : loc.getExtras().keySet()) {
                        locjson.put(key, loc.getExtras().get(key).toString());
                        Log.d(key, loc.getExtras().get(key).toString());
                    }
                }
                // The single location object is wrapped in a one-element array before it is sent.
                JSONArray req    = new JSONArray();
                req.put(locjson);
                String       url = "https://livetrack.example/mobile/loc/";

                FlySafeHelper.postJsonArray(url, req);
                FlySafeHelper.logMessage("posting livetrack: " + req);
            } catch (Exception e) {
                // Any JSON or network failure is logged and dropped; that fix is not retried.
                FlySafeHelper.logException(e);
            }

            return null;
        }


        @Override
        protected Void doInBackground(Location... args) {
            return postLocation(args);
        }
    }


    /**
     * Has a side effect: a true result also saves the current time as "tracking_last", so the
     * caller claims the slot and the next fix must wait a full interval again. The time is kept in
     * preferences, so the throttle holds across service restarts.
     */
    private boolean isLiveTrackDue() {
        // depending on the livetrack settings, a prescribed amount of seconds has passed?

        if (FlySafeHelper.getPrefBoolOrFalse(getApplicationContext(), "tracking_livetrack")) {
            int     ltintval = FlySafeHelper.getPrefInt(getApplicationContext(), "tracking_ltint", 0);
            // Index 0 gives 10 s, 4 gives 50 s and 9 gives 100 s; the next two lines clamp any
            // index into 10 to 100 seconds.
            int     interval = (ltintval + 1) * 10;
            int     posttime = Math.max(10, interval);  // 10 to 100 seconds

            posttime = Math.min(100, posttime);

            long lastpost = FlySafeHelper.getPrefLong(getApplicationContext(), "tracking_last", 0);
            long now      = System.currentTimeMillis();
            long diff     = now - lastpost;

            // The comparison is strict: at exactly the interval the post still waits. If no
            // earlier post was stored, lastpost is 0 and the first fix is due at once.
            if (diff > posttime * 1000) {
                FlySafeHelper.savePrefLong(getApplicationContext(), "tracking_last", now);
                return true;
            } else {
                FlySafeHelper.logMessage( "livetrack too fast: " + diff + " < " + posttime * 1000);
            }
        } else {
            FlySafeHelper.logMessage("livetrack not enabled");
        }
        return false;
    }

    /**
     * Called for every fix, so the text always reflects lastLocation; it also keeps the result in
     * the notification field.
     */
    private Notification buildNotification(Context context) {
        // Create the intent that opens the MainActivity
        Intent intent        = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; request code 0 keeps this PendingIntent
        // separate from the stop action, which uses code 1.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        // Create the notification channel (needed from Oreo on, even for low importance)
        createNotificationChannel();

        // The channel id must match the id that createNotificationChannel registers, which is the
        // same "Live tracking" string.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Live tracking")
                .setContentTitle(context.getString(R.string.recordgpstrack))
                .setContentText("Waiting for gps...")
                .setChannelId("Live tracking")
                .setSmallIcon(R.drawable.ic_cloud)
                .setSound(null)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(contentIntent);
        Intent      stopIntent = new Intent(context, MainActivity.class);

        // MainActivity receives this action string when the user taps the stop button.
        stopIntent.setAction("stopRecording");
        PendingIntent stopRecordingIntent = PendingIntent.getActivity(context, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_cloud,
                this.getResources().getString(R.string.stoprecording), stopRecordingIntent);

        builder.addAction(action);
        if (lastLocation != null) {
            // Example: lat 46.12345, lon 7.5, altitude 1234.6 m and 5 m/s give "46.1235,7.5000 |
            // 1235 m | 18 km/h". String.format uses the default locale, so the decimal mark may be
            // a comma.
            builder.setContentText(
                String.format("%.4f", lastLocation.getLatitude()) + ","
                + String.format("%.4f", lastLocation.getLongitude()) + " | "
                + Math.round(lastLocation.getAltitude()) + " m | "
                + Math.round(3.6 * lastLocation.getSpeed()) + " km/h");
        }


        notification = builder.build();
        return notification;
    }

    private void createNotificationChannel() {
        // From O, channels are required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The first constructor argument is the channel id and the second is the name the user
            // sees, so "GPS Tracking notification" is what appears in the system settings.
            String       name        = "Live tracking";
            String       description = "GPS Tracking notification";

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(name,
                                                                  description, importance);

            // The channel is silent and does not vibrate, so updating on every fix does not
            // disturb the user.
            channel.setSound(null, null);
            channel.enableVibration(false);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            initNotificationManager();
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static TrackingService getInstance() {
        return instance;
    }

    private void initLocationManager() {
        if (locationManager == null) {
            // Created lazily and reused, because both onCreate and onStartCommand request updates.
            locationManager = (LocationManager) getApplicationContext().getSystemService(
                                  Context.LOCATION_SERVICE);
        }
    }

    private void initNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)getBaseContext().getSystemService(
                                       Context.NOTIFICATION_SERVICE);
        }
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        initLocationManager();
        try {
            // Setup update interval based on the gps interval setting
            String      provider = LocationManager.GPS_PROVIDER;
            // Index 0 gives 1000 ms and 9 gives 10000 ms; the next two lines clamp the result to 1
            // to 10 seconds.
            int         gpsIntervalIndex = FlySafeHelper.getPrefInt(getApplicationContext(), "tracking_gpsint", 0);
            int         interval = (gpsIntervalIndex + 1) * 1000;

            interval = Math.max(1000, interval);
            interval = Math.min(10000, interval);
            // Registering the same listener again replaces the earlier request, so repeated starts
            // do not add duplicate listeners.
            locationManager.requestLocationUpdates(provider, interval, minDistanceMeters, this);
        } catch (SecurityException se) {
            // Without location permission, the service keeps running but receives no fixes. An
            // IllegalArgumentException, for example from a missing GPS provider, is ignored with
            // the same result.
            FlySafeHelper.logException(se);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        initNotificationManager();
        startLocationUpdates();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clearing instance lets the next onStartCommand go to the foreground again;
        // stopForeground(true) also removes the notification.
        instance = null;
        stopForeground(true);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Storing the fix first matters, because the notification, the post and the IGC line below
        // all read lastLocation.
        lastLocation = location;

        // Update the notification
        initNotificationManager();
        // Uses the same id as startForeground, so this replaces the foreground notification
        // instead of adding a second one.
        notificationManager.notify(TASK_ID, buildNotification(getBaseContext()));

        boolean timetopost = isLiveTrackDue();

        FlySafeHelper.logMessage("timeToPost: " + (timetopost ? "true" : "false"));
        if ( timetopost ) {
            Bundle bundle = new Bundle();

            bundle.putBoolean("public",
                        FlySafeHelper.getPrefBoolOrFalse(getApplicationContext(),
                                "tracking_public"));
            bundle.putBoolean("livetrack",
                        FlySafeHelper.getPrefBoolOrFalse(getApplicationContext(),
                                "tracking_livetrack"));
            // The extras on the shared Location become JSON fields in LocationPostTask.
            lastLocation.setExtras(bundle);
            postTask = new LocationPostTask();
            postTask.execute(lastLocation);
        }

        // Handle saving to a local track file
        boolean saveIgc = FlySafeHelper.getPrefBoolOrFalse(getApplicationContext(),
                                    "tracking_igc");

        // The file is opened in append mode and closed again for every fix, so each line is
        // written right away.
        if (saveIgc) {
            try {
                // Saving file
                String filename = FlySafeHelper.getPref(getApplicationContext(),
                                          "tracking_filename");

                if (filename != null) {
                    FileWriter fstream = new FileWriter(filename, true);
                    BufferedWriter   out     = new BufferedWriter(fstream);
                    PrintWriter      pout    = new PrintWriter(out);

                    // Build an IGC B record line
                    String b = "";

                    b += "B";

                    // Minutes are formatted as MM.mmm and then the separator is removed, leaving
                    // MMmmm. For example, lat 46.5 gives 46 degrees and 30.000 minutes, which
                    // become "4630000N".
                    NumberFormat nf = new DecimalFormat("00.000");  // minutes 3 decimals
                    SimpleDateFormat tfm = new SimpleDateFormat("HHmmss");

                    // IGC times are UTC, written as HHmmss.
                    tfm.setTimeZone(TimeZone.getTimeZone("GMT"));
                    b += tfm.format(new Date(lastLocation.getTime()));

                    double lat = lastLocation.getLatitude();
                    double lon = lastLocation.getLongitude();
                    // The cast truncates toward zero, so for a negative coordinate both the
                    // degrees and the minutes are negative. Example: lon -7.25 gives -7 and -15.0,
                    // which become "007", "15000" and "W" after abs.
                    int    lad = (int) lat;
                    int    lod = (int) lon;
                    double lam = (lat - (double)lad) * 60;
                    double lom = (lon - (double)lod) * 60;

                    b += String.format("%02d", Math.abs(lad));
                    b += nf.format(Math.abs(lam)).replace(".", "").replace(",", "");
                    b += lat < 0 ? "S" : "N";

                    b += String.format("%03d", Math.abs(lod));
                    b += nf.format(Math.abs(lom)).replace(".", "").replace(",", "");
                    b += lon < 0 ? "W" : "E";

                    // "A" marks a valid fix, followed by two 5-digit altitude fields that both
                    // hold the GPS altitude, then the accuracy in 3 digits. A negative altitude
                    // such as -12 is written as "-0012".
                    b += "A";
                    b += String.format("%05d", (int)lastLocation.getAltitude());
                    b += String.format("%05d", (int)lastLocation.getAltitude());
                    b += String.format("%03d", (int)lastLocation.getAccuracy());

                    pout.println(b);
                    Log.d(TAG, filename);
                    Log.d(TAG, b);

                    // Close the output stream
                    pout.close();
                    out.close();
                    fstream.close();
                    // The scan makes the new file visible to other apps and to USB file browsing.
                    MediaScannerConnection.scanFile(this.getBaseContext(),
                                new String[] { filename }, null, null);
                }
            } catch (Exception e) {
                FlySafeHelper.logException(e);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Shared by startForeground and notify so that both refer to the same notification.
     */
    static int TASK_ID = 21211;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start goes to the foreground; later starts just request location updates
        // again. START_STICKY asks the system to recreate the service if it is killed.
        if (instance == null) {
            startForeground(TASK_ID, buildNotification(this));
            instance = this;
        }
        startLocationUpdates();
        return START_STICKY;
    }
}
