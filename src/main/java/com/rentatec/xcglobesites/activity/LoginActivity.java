/*
 * Runs the Google sign-in from start to stored user. The button starts the sign-in client's
 * intent, and onActivityResult turns a successful result into an id token. sendToServer posts that
 * token with Volley, and onUserReceived checks the reply. Only a reply with non-empty uid and
 * mtoken is kept; then the Firebase token and the visited and favourite sites are fetched and
 * MainActivity replaces this screen. Every failure along the way only sets the status text, so the
 * user can press the button again.
 */
package com.rentatec.xcglobesites.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.app.FlySafeApp;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;

/**
 * Signs in with the Google account, sends its id token to the server and keeps the server's user
 * JSON under "user" in LocationPrefs, then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult; any other result reaching this activity is
     * ignored.
     */
    private static final int REQUEST_SIGN_IN = 9001;

    private RequestQueue requestQueue;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        requestQueue = FlySafeApp.getInstance().requestQueue;
        status = findViewById(R.id.status);
        findViewById(R.id.sign_in_button).setOnClickListener(v ->
                startActivityForResult(FlySafeApp.getInstance().signInClient.getSignInIntent(), REQUEST_SIGN_IN));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SIGN_IN) {
            return;
        }
        // getSignedInAccountFromIntent returns an already finished task, so isSuccessful can be
        // read at once. A cancelled or failed sign-in reads as unsuccessful, and getResult is only
        // called after success.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (!task.isSuccessful()) {
            status.setText(R.string.login_failed);
            return;
        }
        status.setText(R.string.signing_in);
        sendToServer(task.getResult().getIdToken());
    }

    private void sendToServer(final String idToken) {
        // Volley sends getParams as the form body of this POST. The reply body arrives as a string
        // in onUserReceived, while any network or HTTP error only sets the status.
        StringRequest request = new StringRequest(Request.Method.POST, "https://app.example/mobile/login",
                this::onUserReceived, error -> status.setText(R.string.login_failed)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("idtoken", idToken);
                return params;
            }
        };
        // A 15-second timeout and at most one retry, so a stalled login gives up instead of
        // waiting without end.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        requestQueue.add(request);
    }

    private void onUserReceived(String userJson) {
        try {
            JSONObject user = new JSONObject(userJson);
            // optString gives an empty string for a missing key, so a reply without uid or mtoken
            // counts as a failed login; a body that is not a JSON object throws and is caught
            // below.
            if (FlySafeHelper.isEmptyValue(user.optString("uid")) || FlySafeHelper.isEmptyValue(user.optString("mtoken"))) {
                status.setText(R.string.login_failed);
                return;
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
            status.setText(R.string.login_failed);
            return;
        }
        // Saved before the two fetches and before MainActivity starts, so all of them run with the
        // signed-in user already stored; finish then keeps Back from returning to this screen.
        LocationPrefs.putPref(this, "user", userJson);
        FlySafeHelper.fetchFirebaseToken(this);
        FlySafeHelper.fetchVisitedAndFavSites(this, FlySafeHelper.getUserId(this));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
