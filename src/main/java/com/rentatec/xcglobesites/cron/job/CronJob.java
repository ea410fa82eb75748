/*
 * Background worker that WorkManager runs periodically while a network is connected. Each run
 * refreshes stored last known locations when history is enabled, fetches the Firebase token,
 * starts uploads of finished flight log files and restarts the SMS retriever. Whether a file has
 * been uploaded is tracked in a boolean preference keyed by "autoupload-" plus the file URI, set
 * and cleared by the upload's status callbacks and read before each new attempt.
 */
package com.rentatec.xcglobesites.cron.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.adapter.IgcFileAdapter;

import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

import app.chat.FlySafeHelper;
import app.chat.SmsHelper;
import app.model.Upload;

public class CronJob extends Worker {

    /**
     * Context given by WorkManager when it creates the worker; every helper call in a run uses it.
     */
    private Context appContext;

    public CronJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.appContext = context;
    }

    /**
     * Does nothing unless upload_auto is enabled, which defaults to false. After sorting by date,
     * item 0 is tried with auto false, then the remaining items with auto true until one upload
     * starts, so a run starts at most two uploads.
     */
    private void uploadPendingFlights() {
        Context appContext = getAppContext();
        if (appContext != null && FlySafeHelper.getPrefBool(appContext, "upload_auto", false)) {
            IgcFileAdapter dataAdapter = new IgcFileAdapter(appContext);
            dataAdapter.loadDirectories();
            dataAdapter.sortByDate();
            DocumentFile file = dataAdapter.getItem(0);
            if (file != null) {
                uploadIfOldEnough(dataAdapter, file, false);
                for (int i = 1; i < dataAdapter.getCount(); i++) {
                    if (uploadIfOldEnough(dataAdapter, dataAdapter.getItem(i), true)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Skips files that already have upload info or are marked in preferences. Age is counted in
     * whole minutes and must exceed 15: modified 16 minutes ago gives 960000 / 1000 / 60 = 16 and
     * uploads, while 15 minutes 59 seconds gives 15 and waits. Returns true once uploadFile is
     * called, even if starting the upload then fails.
     */
    private boolean uploadIfOldEnough(IgcFileAdapter dataAdapter, DocumentFile file, boolean auto) {
        Context context = this.getAppContext();
        if (context != null && file != null) {
            Upload upload = dataAdapter.getUploadInfo(file);
            boolean done = FlySafeHelper.getPrefBool(context, "autoupload-" + file.getUri(), false);
            if (upload == null && !done) {
                long delay;
                long modified = file.lastModified();
                delay = (System.currentTimeMillis() - modified) / 1000 / 60;
                if (delay > 15) {
                    uploadFile(file, auto);
                    return true;
                }
            }
        }
        return false;
    }

    private Context getAppContext() {
        return appContext;
    }

    // runs this worker every 15 minutes while a network is connected
    public static void schedule(Context applicationContext) {
        PeriodicWorkRequest cronJobWork =
                new PeriodicWorkRequest.Builder(CronJob.class, 15, TimeUnit.MINUTES)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build();
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork("CronJob", ExistingPeriodicWorkPolicy.KEEP, cronJobWork);
        FlySafeHelper.logMessage("CronJob scheduled successfully");
    }

    /**
     * Posts the file as a multipart request under the field "igc[]" to the claim endpoint for the
     * current user, adding the glider model, glider type, privacy and a fixed dupe flag.
     * startUpload returns without waiting; the delegate reports the result later.
     */
    private void uploadFile(DocumentFile file, boolean auto) {
        final Context appCtx = getAppContext();
        try {
            MultipartUploadRequest request = new MultipartUploadRequest(appCtx,
                    "https://app.example/flight/claim/" + FlySafeHelper.getUserId(appCtx));
            request.addFileToUpload(FlySafeHelper.getFilePath(file), "igc[]");

            //Set parameters
            request.addParameter("glider", FlySafeHelper.getPrefString(appCtx, "upload_gmodel", ""));
            request.addParameter("dupe", "true");
            request.addParameter("gtype", "" + FlySafeHelper.getUploadGt2(appCtx));
            request.addParameter("privacy", FlySafeHelper.getUploadPrivacy(appCtx));
            // marks the file as uploaded while in progress or done, clears the mark on error or cancel
            request.setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                    FlySafeHelper.savePrefBool(appCtx, "autoupload-" + file.getUri(), true);
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    FlySafeHelper.savePrefBool(appCtx, "autoupload-" + file.getUri(), false);
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    FlySafeHelper.savePrefBool(appCtx, "autoupload-" + file.getUri(), true);
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                    FlySafeHelper.savePrefBool(appCtx, "autoupload-" + file.getUri(), false);
                }
            });

            // With no retries, a failure reaches onError once and clears the mark, so a later run
            // can try the file again.
            request.setMaxRetries(0);
            if (auto) {
                request.addParameter("auto", "1");
            }
            //Start upload
            request.startUpload();

        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Always reports success, so WorkManager does not retry the run; uploads started here continue
     * in the upload service after doWork returns.
     */
    @NonNull
    @Override
    public Result doWork() {
        FlySafeHelper.logMessage("CronJob doing work");
        if (FlySafeHelper.getPrefBool(getAppContext(), "loc_history", true)) {
            FlySafeHelper.refreshLastKnownLocations(getAppContext());
        }
        FlySafeHelper.fetchFirebaseToken(getAppContext());
        uploadPendingFlights();
        SmsHelper.startSmsRetriever(getAppContext());
        return Result.success();
    }
}
