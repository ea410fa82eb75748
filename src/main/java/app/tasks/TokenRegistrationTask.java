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
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://app.example/mobile/fcmtoken/" + FlySafeHelper.getUserId(ctx)).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            String query = new Uri.Builder().appendQueryParameter("token", token).build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            os.write(query.getBytes("UTF-8"));
            os.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            FlySafeHelper.logMessage("Firebase token sent: " + response);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        return null;
    }
}
