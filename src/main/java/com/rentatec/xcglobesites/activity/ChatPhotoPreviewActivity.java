/*
 * Shows a chat photo full screen from the "url" extra, with close and download buttons. Tapping
 * the photo toggles between a controls state, with the action bar and buttons shown, and an
 * immersive state. Each switch runs through delayed runnables on one Handler that cancel the
 * opposite pending step. The controls hide shortly after launch and 3 s after the last touch on a
 * button, and download hands the URL to the system DownloadManager.
 */
package com.rentatec.xcglobesites.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.rentatec.xcglobesites.R;

import java.io.File;

/**
 * A full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class ChatPhotoPreviewActivity extends AppCompatActivity {

    private View mControlsView;
    private View photoView;
    private String imageUrl;
    /**
     * Set to true in onCreate because the controls start out visible; toggleControls branches on
     * it.
     */
    private boolean mVisible;
    private final Handler handler = new Handler();
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed removal of status and navigation bar
            photoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            mControlsView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * A single shared instance, so that removeCallbacks in scheduleHide can find and cancel the
     * pending hide.
     */
    private final Runnable hideControlsRunnable = () -> this.onHideTimeout();

    private void onHideTimeout() {
        hideControls();
    }

    private void scheduleHide(int delay) {
        // Removing first means only the latest touch counts, so repeated touches keep pushing the
        // hide back.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delay);
    }

    private boolean onTouch(View v, MotionEvent event) {
        scheduleHide(3000);
        // Returning false leaves the event unconsumed, so the button's click listener still fires.
        return false;
    }

    private void onPhotoClick(View v) {
        toggleControls();
    }

    private void onCloseClick(View v) {
        this.finish();
    }

    private void onDownloadClick(View v) {
        downloadImage();
    }

    private final View.OnTouchListener touchListener = (v, ev) -> onTouch(v, ev);

    private void showControls() {
        photoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;
        // Cancelling the pending immersive step stops a quick hide-then-show from hiding the bars
        // again 300 ms later.
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showActionBarRunnable, 300);
    }

    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mControlsView.setVisibility(View.GONE);
        mVisible = false;
        // Cancels a pending show for the same reason, so the action bar does not come back after
        // hiding.
        handler.removeCallbacks(showActionBarRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    private void toggleControls() {
        if (mVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_photo_preview);
        mVisible = true;
        mControlsView = findViewById(R.id.fullscreen_content_controls);
        photoView = findViewById(R.id.photo_view);
        photoView.setOnClickListener((v) -> onPhotoClick(v));
        findViewById(R.id.download).setOnTouchListener(touchListener);
        findViewById(R.id.close).setOnTouchListener(touchListener);
        findViewById(R.id.close).setOnClickListener((v) -> onCloseClick(v));
        findViewById(R.id.download).setOnClickListener((v) -> onDownloadClick(v));
    }

    private void downloadImage() {
        DownloadManager downloadmanager = (DownloadManager) this.
                getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(imageUrl);
        // File is used only to take the last path segment as the saved name, so ".../p/img.jpg" is
        // saved as "img.jpg".
        File file = new File(imageUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves into the app's own external Downloads folder and shows a notification when the
        // download completes.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, file.getName());
        downloadmanager.enqueue(request);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        PhotoView imageView = findViewById(R.id.photo_view);
        Bundle args = this.getIntent().getExtras();
        if (args != null) {
            imageUrl = args.getString("url");
            File file = new File(imageUrl);
            setTitle(file.getName());
            Picasso.get().load(imageUrl).into(imageView);
        }
        scheduleHide(100);
    }
}
