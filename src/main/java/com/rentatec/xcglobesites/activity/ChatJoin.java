/*
 * Joins a group chat from a scanned QR code or an opened link. The URL is checked, rewritten to a
 * metadata URL and fetched, and the reply fills the join panel with a name, a cover and a
 * share-location switch. Pressing join sends the link back with the switch state and the user id,
 * and a successful reply opens that group's chat. Any failed request is logged and closes the
 * activity.
 */
package com.rentatec.xcglobesites.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.VolleyError;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.app.FlySafeApp;

import app.chat.GroupChatUtils;
import app.chat.FlySafeHelper;

import org.json.JSONObject;

import com.google.zxing.integration.android.IntentIntegrator;

public class ChatJoin extends AppCompatActivity {
    private RequestQueue requestQueue;
    private FlySafeApp app;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 49374 is the request code of the QR scan
        if (requestCode == 49374) {
            // A cancelled scan does nothing, which leaves the scan button on screen for another
            // try.
            if (resultCode == RESULT_OK) {
                String url = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent).getContents();
                this.joinFromUrl(url);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_join);

        this.requestQueue = FlySafeApp.getInstance().chunkedRequestQueue;
        this.app = FlySafeApp.getInstance();

        findViewById(R.id.scanqr).setOnClickListener(v -> this.onScanClick(v));
        findViewById(R.id.rljoin).setVisibility(View.GONE);

        Intent intent = getIntent();
        String action = intent.getAction();
        // A link opened from outside joins directly; any other launch starts the camera scan
        // straight away.
        if (Intent.ACTION_VIEW.equals(action))
            this.joinFromUrl(intent.getData().toString());
        else this.startScan();
    }

    private void joinFromUrl(String url) {
        // Only the app's own join links are followed; another host would get the user's id.
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || !"app.example".equals(uri.getHost())) {
            this.finish();
            return;
        }
        // The metadata endpoint uses the same layout as the join link and differs only in this
        // path part, so ".../chat/join/X" becomes ".../chat/getJoinMeta/X".
        String path = url.replace("/chat/join/", "/chat/getJoinMeta/");
        FlySafeHelper.logMessage("chat join url: " + path);
        Request request = new JsonObjectRequest(Request.Method.GET, path, null,
                response -> this.showJoinInfo(url, response),
                error -> this.onJoinMetaError(error));

        request.setTag(this);
        this.requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.requestQueue.cancelAll(this);
    }

    private void joinGroup(String url) {
        Switch swShareLoc = findViewById(R.id.shareloc);
        String[] parts = (url + "/" + FlySafeHelper.getUserId(this)).split("/");
        boolean checked = swShareLoc.isChecked();
        // path segment 8 carries the share-location flag
        parts[8] = checked ? "1" : "0";
        // Joining with "/" restores the "//" after the scheme, because the empty element is kept
        // in the array.
        url = TextUtils.join("/", parts);
        Request request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> this.onJoinSuccess(response),
                error -> this.onJoinError(error));
        request.setTag(this);
        requestQueue.add(request);
    }

    private void onJoinClick(View v) {
        String url = (String) v.getTag();
        this.joinGroup(url);
    }

    private void showJoinInfo(String url, JSONObject response) {
        findViewById(R.id.rljoin).setVisibility(View.VISIBLE);
        findViewById(R.id.scanqr).setVisibility(View.GONE);

        TextView tvName = findViewById(R.id.name);
        ImageView ivCover = findViewById(R.id.cover);
        Switch swShareLoc = findViewById(R.id.shareloc);
        Button btJoin = findViewById((R.id.join));
        try {
            tvName.setText(response.getString("name"));
            this.app.imageLoader.displayImage(response.getString("pic"), ivCover);
            // Reads the same index as joinGroup. A link with fewer segments throws, and the
            // exception is caught below, so the panel is left without a join handler.
            String activeStr = url.split("/")[8];
            boolean active = activeStr.equals("1");
            swShareLoc.setChecked(active);
            // The button keeps the URL in its tag, and onJoinClick reads it back from there.
            btJoin.setTag(url);
            btJoin.setOnClickListener(v -> this.onJoinClick(v));
        } catch (Exception ex) {
            FlySafeHelper.logException(ex);
        }
    }

    private void onJoinMetaError(VolleyError error) {
        FlySafeHelper.logException(error);
        this.finish();
    }

    private void onJoinSuccess(JSONObject response) {
        try {
            // The gid and name from the join reply open the chat; a missing key is logged and the
            // activity stays open.
            this.saveGroup(response.getString("gid"), response.getString("name"));
            this.finish();
        } catch (Exception ex) {
            FlySafeHelper.logException(ex);
        }
    }

    private void onJoinError(VolleyError error) {
        FlySafeHelper.logException(error);
        this.finish();
    }

    private void onScanClick(View v) {
        this.startScan();
    }

    private void saveGroup(String gid, String name) {
        GroupChatUtils.startChatActivity(this, gid, name);
    }

    private void startScan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(getResources().getString(R.string.scanqrtojoin));
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        // Orientation is left unlocked, and the scan result comes back through onActivityResult.
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.initiateScan();
    }
}
