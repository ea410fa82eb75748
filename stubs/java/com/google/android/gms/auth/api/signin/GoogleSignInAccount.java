// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth) GoogleSignInAccount: the
// e-mail and name typed on the stand-in sign-in screen. The id token is "standin." followed by
// the URL-safe Base64 (no padding) of the JSON {"email":..,"name":..}.
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleSignInAccount {

    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Never null here, while the real account gives null unless the options asked for an id token.
     */
    public String getIdToken() {
        try {
            String json = new JSONObject().put("email", email).put("name", displayName).toString();
            return "standin." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
