/*
 * Opens the explore web page in a WebView with JavaScript and DOM storage turned on, passing the
 * user id as an autologin query parameter. The up button opens the main activity and then closes
 * this one.
 */
package com.rentatec.xcglobesites.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentatec.xcglobesites.R;

import app.chat.FlySafeHelper;

public class ExploreActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Every request sends this fixed desktop browser user agent instead of the WebView's
        // default one.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.95 Safari/537.36");
        String link = "https://service.example/sites/explore/?__autologin=" + FlySafeHelper.getUserId(this);
        // If the built link fails the URL pattern, nothing is loaded and the page stays blank.
        if (Patterns.WEB_URL.matcher(link).matches())
            webView.loadUrl(link);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            FlySafeHelper.openMainActivity(this);
            finish();
        }
        // For the home item, super still runs after finish.
        return super.onOptionsItemSelected(item);
    }
}
