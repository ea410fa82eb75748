package app.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.chat.FlySafeHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Registers the push token with the backend: execute(context, token) posts form field "token" to
 * /mobile/fcmtoken/{userId}. Failures are only logged; the next token fetch tries again.
 */
public class TokenRegistrationTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... args) {
        Context ctx = (Context) args[0];
        String token = (String) args[1];
        try {
            HttpsURLConnection hcl = (HttpsURLConnection) new URL("https://app.example/mobile/fcmtoken/" + FlySafeHelper.getUserId(ctx)).openConnection();
            hcl.setDoOutput(true);
            hcl.setRequestMethod("POST");

            String query = new Uri.Builder().appendQueryParameter("token", token).build().getEncodedQuery();
            OutputStream os = hcl.getOutputStream();
            os.write(query.getBytes("UTF-8"));
            os.close();

            BufferedReader ir = new BufferedReader(new InputStreamReader(hcl.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = ir.readLine()) != null) {
                response.append(line);
            }
            ir.close();
            FlySafeHelper.logMessage("Firebase token sent: " + response);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        return null;
    }
}
