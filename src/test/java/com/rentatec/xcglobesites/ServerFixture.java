/*
 * Test helpers that set up state on the test server and read it back with plain HTTP,
 * independently of the app. newUser and signIn create accounts through the same login endpoint the
 * app uses, and signIn also stores the user under the "user" preference. upload posts a track as a
 * multipart form and returns its flight id. igc builds a synthetic track. get, post and the
 * private read send requests and turn an HTTP error into an exception, so a failing server call
 * fails the test. idleUntil is the wait loop all the tests use for work that finishes on other
 * threads.
 */
package com.rentatec.xcglobesites;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.chat.LocationPrefs;
import standin.server.StandInServer;

/** Test set-up on the server stand-in: users, uploads, plain calls, and waiting for the app's requests. */
public final class ServerFixture {

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private ServerFixture() {
    }

    /** A new user signed in on the server, kept under "user" as LoginActivity keeps it. */
    public static JSONObject signIn(Context ctx, String name) throws Exception {
        // The JSON is stored unchanged, so the app sees the server's user exactly as the login
        // returned it.
        JSONObject user = newUser(name);
        LocationPrefs.putPref(ctx, "user", user.toString());
        return user;
    }

    /** A new user on the server (not signed in on the device); e-mails are unique per call. */
    public static JSONObject newUser(String name) throws Exception {
        // The server must be running before the first request. This call comes before login, so
        // every creation path starts it.
        StandInServer.ensureStarted();
        // Lower-casing the name, turning spaces into dots and adding a random UUID makes each
        // e-mail unique. "Bert Q1" gives "bert.q1-" followed by a UUID. Tests can therefore reuse
        // names on a shared server.
        return login(name.toLowerCase(Locale.ROOT).replace(' ', '.') + "-" + UUID.randomUUID() + "@example.com", name);
    }

    /** Signs in on the server as the app's sign-in does; returns the server's user. */
    public static JSONObject login(String email, String name) throws Exception {
        // The token is URL-encoded, because base64 text placed in a form field may contain
        // characters that need escaping.
        return new JSONObject(post("https://app.example/mobile/login", "idtoken=" + enc(idToken(email, name))));
    }

    private static String idToken(String email, String name) throws Exception {
        String json = new JSONObject().put("email", email).put("name", name).toString();
        // The token is the prefix followed by URL-safe base64 of the JSON, with no line breaks or
        // padding.
        return "standin." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** "uid__mtoken", the {userId} of the app's URLs. */
    public static String userId(JSONObject user) {
        // The result joins uid and mtoken with a double underscore. optString returns "" for a
        // missing key, so this never throws.
        return user.optString("uid") + "__" + user.optString("mtoken");
    }

    public static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return read(c);
    }

    public static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes the connection send a request body, which HttpURLConnection does as a
        // POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The stream must be closed before read asks for the response code, so the whole body is
        // sent first.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    /** Uploads a track as the app's upload does (POST /flight/claim/{userId}, file part igc[]); returns the flight id. */
    public static String upload(JSONObject user, String filename, String track, Map<String, String> params) throws Exception {
        String boundary = "----fixture" + UUID.randomUUID();
        StringBuilder body = new StringBuilder();
        // Extra form fields go before the file part, each between boundary lines.
        for (Map.Entry<String, String> p : params.entrySet()) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(p.getKey())
                    .append("\"\r\n\r\n").append(p.getValue()).append("\r\n");
        }
        // The track is put in as text, so the body is only valid for text content such as IGC. The
        // closing boundary ends with "--".
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"igc[]\"; filename=\"")
                .append(filename).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(track)
                .append("\r\n--").append(boundary).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL("https://tracks.example/flight/claim/" + userId(user)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The response is a JSON array with one entry per uploaded file. Only the first entry's
        // fid is returned.
        return new JSONArray(read(c)).getJSONObject(0).getString("fid");
    }

    /**
     * An IGC track of one fix every 10 s: from (lat, lon) heading east-north-east at about 36 km/h,
     * climbing 1 m/s from 1500 m, on the given day (ddMMyy) from 12:00:00 UTC.
     */
    public static String igc(String ddMMyy, double lat, double lon, int fixes) {
        // The header carries the date as given. The fixes below carry only the time of day.
        StringBuilder s = new StringBuilder("AXXX001 fixture\r\nHFDTE" + ddMMyy + "\r\n");
        for (int i = 0; i < fixes; i++) {
            // Fix i is i*10 seconds after noon. i=7 gives 43270 s, which is written as 120110.
            int secs = 12 * 3600 + i * 10;
            // Each fix adds 0.0003 degrees of latitude and 0.001 degrees of longitude, so the
            // track moves steadily north and east.
            double la = lat + i * 0.0003, lo = lon + i * 0.001;
            // Ten metres per 10-second fix. The same altitude is written twice, in both altitude
            // fields.
            int alt = 1500 + i * 10;
            // The B record is the time as hhmmss, then latitude, longitude, the "A" validity flag
            // and the two five-digit altitudes.
            s.append(String.format(Locale.ROOT, "B%02d%02d%02d%s%s%s%05d%05d\r\n", secs / 3600, secs / 60 % 60, secs % 60,
                    coord(la, 2, "N", "S"), coord(lo, 3, "E", "W"), "A", alt, alt));
        }
        return s.toString();
    }

    private static String coord(double v, int degDigits, String pos, String neg) {
        double a = Math.abs(v);
        // The degrees are the whole part of the absolute value. The remainder becomes thousandths
        // of a minute.
        int deg = (int) a;
        // 46.4 gives deg 46 and 0.4*60000 = 24000. Rounding turns the floating error in 0.1*60000
        // into 6000.
        int milliMin = (int) Math.round((a - deg) * 60000);
        // The degrees are zero-padded to degDigits and the milli-minutes to 5. Lat 46.4 gives
        // "4624000N", and lon 8.1 with three digits gives "00806000E".
        return String.format(Locale.ROOT, "%0" + degDigits + "d%05d%s", deg, milliMin, v < 0 ? neg : pos);
    }

    /** Runs the main looper until the condition holds (the app's requests answer on other threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Each pass runs all pending main-looper work, so that callbacks posted from other
            // threads are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The short sleep gives background threads time to make progress between passes.
            Thread.sleep(20);
        }
        // One last check after the deadline, so that the test fails with the timeout message
        // rather than returning silently.
        assertTrue("timed out waiting for the app", condition.getAsBoolean());
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String read(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // For codes of 400 and above the body comes from the error stream, which can be null. That
        // case is handled below.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        String body = out.toString(StandardCharsets.UTF_8);
        if (code >= 400) {
            // The failure message includes the status code, the URL and the body, so a failing
            // server call shows its cause in the test report.
            throw new IllegalStateException("HTTP " + code + " " + c.getURL() + ": " + body);
        }
        return body;
    }
}
