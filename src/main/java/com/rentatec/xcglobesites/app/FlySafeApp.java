/*
 * Sets up process-wide services when the application starts and exposes them through a static
 * instance. initialize runs once from onCreate: it stores the instance, creates two Volley queues,
 * installs a cookie handler, schedules the periodic CronJob, configures the image loader and the
 * Google sign-in client. Screens reach the queues, image options and sign-in client through
 * getInstance, so they are only usable after onCreate. logout and logoutAndShowLogin end the
 * session by combining sign-out, a server call and clearing stored preferences.
 */
package com.rentatec.xcglobesites.app;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.nostra13.universalimageloader.utils.StorageUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.LoginActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.cron.job.CronJob;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import net.gotev.uploadservice.UploadService;

import app.chat.FlySafeHelper;
import app.chat.GroupChatUtils;
import app.chat.LocationPrefs;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class FlySafeApp extends Application implements Configuration.Provider {

    /**
     * Assigned in initialize, so getInstance returns null until the application's onCreate has
     * run.
     */
    private static FlySafeApp instance;
    public DisplayImageOptions displayOptions;
    public DisplayImageOptions pilotDisplayOptions;
    public ImageLoader imageLoader;
    public MainActivity mainActivity;
    public GoogleSignInClient signInClient;
    /** One queue for the whole app, so screens and helpers start no dispatcher threads of their own. */
    public RequestQueue requestQueue;
    /** The same for the requests that go with the chunked HTTP stack. */
    public RequestQueue chunkedRequestQueue;
    public static FlySafeApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    /**
     * The logout URL is built before the user preferences are removed, so it carries the user id
     * as it stands before logout. Both response listeners are null, so the reply and any error are
     * ignored.
     */
    public void logout() {
        signInClient.signOut();
        StringRequest logoutRequest = new StringRequest(Request.Method.GET, "https://app.example/mobile/logout/"+FlySafeHelper.getUserId(this), null,null );
        FlySafeHelper.removePref(this, "user");
        LocationPrefs.clearPref(this, "user");
        FlySafeHelper.removePref(this, "current_nav_item");
        requestQueue.add(logoutRequest);
    }

    public void initialize() {
        FlySafeHelper.logMessage("FlySafeApp create");
        instance = this;
        requestQueue = Volley.newRequestQueue(this);
        chunkedRequestQueue = Volley.newRequestQueue(this, GroupChatUtils.createChunkedStack());
        // A null store keeps cookies in memory only, and ACCEPT_ALL takes every cookie; as the
        // default handler it applies to HttpURLConnection-based requests in this process.
        CookieManager cookieManager = new CookieManager(null , CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        // A builder with nothing enabled replaces any current VM policy with one that detects
        // nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Runs on every process start; CronJob.schedule keeps an already queued job, so this does
        // not reset its timing.
        CronJob.schedule(getApplicationContext());

        // Set before any upload starts, including the ones CronJob starts from the background
        // worker.
        UploadService.NAMESPACE = "com.rentatec.xcglobesites";

        File cacheDir = StorageUtils.getCacheDirectory(this);
        // LimitedAgeDiskCache takes its maximum age in seconds, so 86400 drops cached images older
        // than one day.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new LimitedAgeDiskCache(cacheDir, 86400L))
                .build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so configuration and both option sets are built
        // only on the first initialization.
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
            displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheOnDisk(true).considerExifParams(true)

                    .build();
            // Same settings as displayOptions, but the pilot drawable is shown while loading, for
            // an empty URI and on failure.
            pilotDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheOnDisk(true).considerExifParams(true)
                    .showImageOnLoading(R.drawable.pilot)
                    .showImageForEmptyUri(R.drawable.pilot)
                    .showImageOnFail(R.drawable.pilot)
                    .build();
        }

        // The ID token is requested for the web client id from resources, together with email and
        // profile.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().requestProfile()
                    .build();
        signInClient = GoogleSignIn.getClient(this, signInOptions);


    }

    // WorkManager starts on demand with this configuration (the app's manifest has no initializer).
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public void logoutAndShowLogin() {
        logout();
        Intent loginActivity = new Intent(this, LoginActivity.class);
        // The Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        loginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(loginActivity);
    }
}
