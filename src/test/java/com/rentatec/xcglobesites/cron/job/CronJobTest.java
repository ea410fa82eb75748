/*
 * Checks CronJob's automatic upload. Three track files with staggered modification times are
 * placed in the files directory, and doWork runs once directly. The newest and next-newest files
 * must then be marked uploaded in preferences, and the server must hold exactly two uploads for
 * the user.
 */
package com.rentatec.xcglobesites.cron.job;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.rentatec.xcglobesites.ServerFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import app.chat.FlySafeHelper;

@RunWith(RobolectricTestRunner.class)
public class CronJobTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private String track(String name, String day, int minutesAgo) throws Exception {
        File f = new File(ctx.getFilesDir(), name);
        Files.writeString(f.toPath(), ServerFixture.igc(day, 46.413, 8.117, 30));
        // Backdates the file by minutesAgo; the long constant keeps the product in long
        // arithmetic.
        f.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        // The preference key under which the job marks this file as uploaded.
        return "autoupload-" + Uri.fromFile(f);
    }

    @Test
    public void autoUploadSendsTheNewestAndOneOlderFile() throws Exception {
        JSONObject user = ServerFixture.signIn(ctx, "Cron");
        FlySafeHelper.savePrefBool(ctx, "upload_auto", true);
        String newest = track("newest.igc", "010821", 20);
        String older = track("older.igc", "020721", 60);
        track("oldest.igc", "010721", 120);
        // what WorkManager runs every 15 minutes
        new CronJob(ctx, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(),
                0, Runnable::run, null, null, null, null)).doWork();
        // Both keys must read true before the server's upload count is checked.
        ServerFixture.idleUntil(() -> FlySafeHelper.getPrefBool(ctx, newest, false) && FlySafeHelper.getPrefBool(ctx, older, false));

        // the server has those two, not the oldest file
        assertEquals(2, new JSONArray(ServerFixture.get("https://app.example/mobile/uploads/" + ServerFixture.userId(user))).length());
    }
}
