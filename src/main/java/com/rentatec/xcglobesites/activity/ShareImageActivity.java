package com.rentatec.xcglobesites.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.rentatec.xcglobesites.R;

import app.social.MessagesFragment;

import app.chat.FlySafeHelper;

/**
 * Receives an image shared from another app and opens the messages fragment with its uri.
 */
public class ShareImageActivity extends AppCompatActivity {

    /**
     * Retrieve image uri.
     *
     * @return the shared image uri
     */
    public String getSharedImageUri() {

        Intent intent = this.getIntent();
        if (intent != null) {
            // The key is the value of Intent.EXTRA_STREAM. A missing intent or extra returns null
            // after logging.
            Uri data = intent.getParcelableExtra("android.intent.extra.STREAM");
            if (data != null) {
                FlySafeHelper.logMessage("[ShareImageActivity] " + data.toString());
                return data.toString();
            } else FlySafeHelper.logMessage("[ShareImageActivity] intent data is null");
        } else FlySafeHelper.logMessage("[ShareImageActivity] intent is null");
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);

        // pass the shared image uri to the fragment
        Bundle args = new Bundle();
        // This may be null when nothing was shared, and the fragment then gets a null "share".
        args.putString("share", getSharedImageUri());

        Fragment fragment = new MessagesFragment();
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, fragment)
                .commit();

    }
}
