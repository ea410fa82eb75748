package com.rentatec.xcglobesites.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.cron.job.CronJob;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.FlySafeHelper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The context for preferences, permissions, the location service and WorkManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cronPostsTheLastKnownLocationOnceAppliesNotifPrefsAndRegistersTheToken() throws Exception {
        JSONObject user = ServerFixture.signIn(app, "Cora");
        // The permission grant and the last known GPS fix set below give the job the location it
        // is expected to post.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(46.42);
        l.setLongitude(8.12);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // Both are set false locally so the test can see the job turn them back to true.
        FlySafeHelper.savePrefBool(app, "global_notif", false);
        FlySafeHelper.savePrefBool(app, "pref_pm", false);

        // as WorkManager runs a worker: startWork() runs doWork() on the background executor
        ExecutorService background = Executors.newSingleThreadExecutor();
        CronJob job = new CronJob(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, background, new WorkManagerTaskExecutor(background),
                WorkerFactory.getDefaultWorkerFactory(), null, null));
        ListenableFuture<ListenableWorker.Result> result = job.startWork();
        ServerFixture.idleUntil(result::isDone);
        assertEquals(ListenableWorker.Result.success(), result.get());

        String uid = user.getString("uid");
        JSONArray locs = new JSONArray(ServerFixture.get("https://tracker.example/mobile/lastLocation2/"
                + ServerFixture.userId(user) + "/" + uid + "/DESC/"));
        // Exactly one entry, so a single run posts the location once.
        assertEquals(1, locs.length());
        assertEquals(46.42, locs.getJSONObject(0).getDouble("LAT"), 1e-9);
        ServerFixture.idleUntil(() -> FlySafeHelper.getPrefBoolOrFalse(app, "global_notif") && FlySafeHelper.getPrefBoolOrFalse(app, "pref_pm"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Waits until the server holds the same token that Firebase hands out to the app.
        ServerFixture.idleUntil(() -> token.equals(serverPushToken(Integer.parseInt(uid))));
    }

    /** The push token the server stand-in keeps for a user (no endpoint reads it back). */
    private static Object serverPushToken(int uid) {
        try {
            // Loaded through the system class loader rather than the test's own, so the statics
            // read below belong to that loader's copy of StandInServer.
            Class<?> server = Class.forName("standin.server.StandInServer", true, ClassLoader.getSystemClassLoader());
            // Reads the static field running with a null instance, then that object's db field.
            Object store = field(field(null, server, "running"), server, "db");
            // The int uid is boxed to an Integer key. If no user matches, get gives null and the
            // next line throws NullPointerException.
            Object u = ((Map<?, ?>) field(store, store.getClass(), "users")).get(uid);
            return field(u, u.getClass(), "fcmToken");
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked so a lambda can call this method.
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object o, Class<?> c, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on c itself, not inherited ones.
        // setAccessible lets private fields be read, and a null o reads a static field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void bootBroadcastSchedulesTheCronJob() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        // Cancels any CronJob left enqueued by earlier code and waits for the cancel to finish, so
        // the check below sees only what the boot broadcast schedules.
        wm.cancelUniqueWork("CronJob").getResult().get();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServerFixture.idleUntil(() -> {
            try {
                List<WorkInfo> work = wm.getWorkInfosForUniqueWork("CronJob").get();
                // Requires exactly one entry, in the ENQUEUED state.
                return work.size() == 1 && work.get(0).getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void unreadablePreferenceGivesTheDefault() {
        FlySafeHelper.savePrefString(app, "loc_history", "yes");
        // The stored value is a String, not a boolean. The call must return the given default of
        // true instead of throwing.
        assertTrue(FlySafeHelper.getPrefBool(app, "loc_history", true));
    }
}
