package com.rentatec.xcglobesites.app;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.StrictMode;

import b6.f_2;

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
import app.chat.LocationPrefs;

import s5.c_2;
import s5.d_2;
import s5.e_2;

public class FlySafeApp extends Application {

    private static FlySafeApp instance;
    public c_2 displayOptions;
    public c_2 pilotDisplayOptions;
    public d_2 imageLoader;
    public MainActivity mainActivity;
    public GoogleSignInClient signInClient;
    public static FlySafeApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    public void logout() {
        signInClient.u();
        FlySafeHelper.removePref(this, "user");
        LocationPrefs.clearPref(this, "user");
        FlySafeHelper.removePref(this, "current_nav_item");
        StringRequest logoutRequest = new StringRequest(0, "https://app.example/mobile/logout/"+FlySafeHelper.getUserId(this), null,null );
        Volley.newRequestQueue(this).a(logoutRequest);
    }

    public void initialize() {
        FlySafeHelper.logMessage("FlySafeApp create");
        instance = this;
        CookieManager cookieManager = new CookieManager(null , CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        CronJob.schedule(getApplicationContext());

        UploadService.NAMESPACE = "com.rentatec.xcglobesites";
        UploadService.NAMESPACE = "com.rentatec.xcglobesites";

        File cacheDir = f_2.a(this);
        e_2 config = new e_2.b_2(this)
                .u(new n5.b_2(cacheDir, 86400L))
                .t();
        imageLoader = d_2.j();
        if (!imageLoader.m()) {
            imageLoader.l(config);
            displayOptions = new c_2.b_2().v(true)
                    .y(t5.d_2.EXACTLY).t(Bitmap.Config.RGB_565)
                    .w(true).z(true)

                    .u();
            pilotDisplayOptions = new c_2.b_2().v(true)
                    .y(t5.d_2.EXACTLY).t(Bitmap.Config.RGB_565)
                    .w(true).z(true)
                    .A(R.drawable.pilot)
                    .B(R.drawable.pilot)
                    .C(R.drawable.pilot)
                    .u();
        }

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.x)
                    .d(getString(R.string.default_web_client_id)).b().e()
                    .a();
        signInClient = GoogleSignIn.getClient(this, signInOptions);


    }

    public void logoutAndShowLogin() {
        logout();
        Intent loginActivity = new Intent(this, LoginActivity.class);
        loginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(loginActivity);
    }
}
