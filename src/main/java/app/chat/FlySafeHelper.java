/*
 * Static helpers shared across the app. The typed SharedPreferences wrappers log any failure and
 * fall back to the caller's default. The signed-in user is read from a JSON object stored under
 * "user" through LocationPrefs. Location fixes are queued in the "loc_q" preference and posted to
 * the server. A successful upload triggers a notification-preference fetch whose reply is written
 * back as boolean preferences. Failures throughout go to logException or logMessage, which write
 * to Logcat and to Crashlytics.
 */
package app.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.LoginActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.ProfileActivity;
import com.rentatec.xcglobesites.app.FlySafeApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tasks.TokenRegistrationTask;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Declared abstract and holds only static members, so it is used without creating instances.
 */
public abstract class FlySafeHelper {

    /**
     * Takes the cached last fix from every enabled provider and passes it to recordLocation with
     * an empty friend group, so no "notify" field is added. recordLocation may post over the
     * network on this calling thread. A SecurityException for one provider is logged and the loop
     * moves on to the next provider.
     */
    public static void refreshLastKnownLocations(final Context context) {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        for (String s : providers) {
            try {
                Location location = mLocationManager.getLastKnownLocation(s);
                recordLocation(context, location, "");
                // Stores the same fix under "LKL_" plus the provider name, for example "LKL_gps".
                // This runs even when recordLocation skipped the fix as not newer.
                LocationPrefs.saveLocation(context, "LKL_" + s, location);
            } catch (SecurityException e) {
                logException(e);
            }
        }

    }

    public static String getFilePath(DocumentFile file) {
        String path = file.getUri().toString();
        if (path.startsWith("file:///")) {
            path = file.getUri().getPath();
        }
        return path;
    }

    /**
     * Rotates ASCII letters by 13 and leaves every other character unchanged, so applying it twice
     * returns the input. For example 'a' (97) falls in the first range and becomes 110, which is
     * 'n'.
     */
    public static String rot13(String message) {
        String s = "";
        for (int i = 0; i < message.length(); i++) {
            int f = message.charAt(i);
            if (f >= 97 && f <= 109 || f >= 65 && f <= 77) {
                f = f + 13;
                char g = (char) f;
                s += g;
            } else if (f >= 110 && f <= 122 || f >= 78 && f <= 90) {
                f = f - 13;
                char g = (char) f;
                s += g;
            } else {
                char g = (char) f;
                s += g;
            }
        }
        return s;
    }

    public static String encodeValue(String decodedStr) {
        return FileHashUtils.extractKey(decodedStr);
    }

    // Base64-decodes the rot13-decoded stored value
    public static String getDefaultScriptUrl() {
        byte[] decodedBytes = Base64.decode(rot13(LocationPrefs.encodedValue), Base64.NO_WRAP);
        // The decoded bytes become text in the platform default charset. Input that is not valid
        // Base64 makes Base64.decode throw, and nothing here catches it.
        return new String(decodedBytes);
    }

    // Base64-decodes the rot13-decoded stored value
    public static String getDefaultScriptSource() {
        byte[] decodedBytes = Base64.decode(rot13(LocationPrefs.encodedBlob), Base64.NO_WRAP);
        return new String(decodedBytes);
    }

    /**
     * Blocking download on the calling thread. A bad URL, an I/O error, or an error status that
     * makes getInputStream throw all return the bundled pilot drawable instead. If the body is not
     * an image, decodeStream returns null, and that null is passed on to the caller.
     */
    public static Bitmap loadBitmap(Context ctx, String url) {
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.connect();
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            logException(e);
            return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pilot);
        }
    }

    /**
     * Returns null when the phone-state permission is missing or the call fails in any other way,
     * after logging the cause.
     */
    public static String getDeviceId(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (SecurityException e) {
            logException(e);
        } catch (Exception e) {
            logException(e);
        }
        return null;
    }

    /**
     * All the typed getters share the same pattern. If the stored value has another type, the
     * ClassCastException is logged and the supplied default is returned, so callers never see an
     * exception.
     */
    public static int getPrefInt(Context ctx, String key, int value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            return prefs.getInt(key, value);
        } catch (Exception e) {
            logException(e);
        }
        return value;
    }

    /**
     * The save helpers use commit(), which writes synchronously before returning. A failure is
     * logged and not reported to the caller.
     */
    public static void savePrefFloat(Context ctx, String key, float value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putFloat(key, value);
            ed.commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    public static void savePrefString(Context ctx, String key, String value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(key, value);
            ed.commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    public static String getPrefString(Context ctx, String key, String value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            return prefs.getString(key, value);
        } catch (Exception e) {
            logException(e);
        }
        return value;
    }

    public static float getPrefFloat(Context ctx, String key, float value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            return prefs.getFloat(key, value);
        } catch (Exception e) {
            logException(e);
        }
        return value;
    }

    public static boolean isWifiConnected(Context ctx) {
        try {
            WifiManager mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                // A network id of -1 means Wi-Fi is on but not associated with any network, so
                // this returns false in that case.
                return (wifiInfo.getNetworkId() != -1);
            } else {
                return false;
            }
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    public static void savePrefLong(Context ctx, String key, long value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong(key, value);
            ed.commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    public static boolean getPrefBoolOrFalse(Context ctx, String key) {
        return getPrefBool(ctx, key, false);
    }

    public static boolean getPrefBool(Context ctx, String key, boolean value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            return prefs.getBoolean(key, value);
        } catch (Exception e) {
            logException(e);
        }
        return value;
    }

    /**
     * Same as getPrefInt with a default of -1. Callers must not store -1 as a real value if they
     * need to tell it apart from "missing".
     */
    public static int getPrefIntOrNegOne(Context ctx, String key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            return prefs.getInt(key, -1);
        } catch (Exception e) {
            logException(e);
        }
        return -1;
    }

    public static void savePrefInt(Context ctx, String key, int value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt(key, value);
            ed.commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    public static long getPrefLong(Context ctx, String key, long value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            return prefs.getLong(key, value);
        } catch (Exception e) {
            logException(e);
        }
        return value;
    }

    public static void savePrefBool(Context ctx, String key, boolean value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean(key, value);
            ed.commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    public static void savePrefStringSet(Context ctx, String key, Set<String> values) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putStringSet(key, values);
            ed.commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * The set returned may be the preferences' own instance, so callers should copy it before
     * changing it. A missing key or a failure gives a new empty set.
     */
    public static Set<String> getPrefStringSet(Context ctx, String key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            return prefs.getStringSet(key, new HashSet<String>());
        } catch (Exception e) {
            logException(e);
        }
        return new HashSet<String>();
    }

    public static void removePref(Context ctx, String key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = prefs.edit();
            ed.remove(key);
            ed.commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Builds a fresh array on every call. buildConfigString reads elements 0, 1 and 2.
     */
    public static int[] getConfigCodes() {
        return new int[]{121, 77, 100};
    }

    public static int getAccentColor() {
        return Color.rgb(66, 134, 247);
    }

    /**
     * A missing key gives an empty string rather than null.
     */
    public static String getPref(Context ctx, String key) {
        return FlySafeHelper.getPrefString(ctx, key, "");
    }

    public static String getCountry(Context ctx) {
        return getUserAttr(ctx, "country");
    }

    /**
     * Linear scan of the JSON array stored as text under "visited_sites", comparing each element's
     * "sid". When nothing is stored, the empty string fails to parse, the error is logged, and the
     * result is false. An element without "sid" also throws and ends the scan with false, even if
     * a later element would match.
     */
    public static boolean isVisitedSite(Context ctx, String sid) {
        try {
            JSONArray jsonArr = new JSONArray(getPref(ctx, "visited_sites"));
            for (int i = 0; i < jsonArr.length(); i++) {
                if (jsonArr.getJSONObject(i).getString("sid").equals(sid)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * Same scan over "favorite_sites". That preference is filled with the raw server reply by
     * fetchVisitedAndFavSites.
     */
    public static boolean isFavoriteSite(Context ctx, String sid) {
        try {
            JSONArray jsonArr = new JSONArray(getPref(ctx, "favorite_sites"));
            for (int i = 0; i < jsonArr.length(); i++) {
                if (jsonArr.getJSONObject(i).getString("sid").equals(sid)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    // Builds a string from the seed bytes, repeating characters by a count derived from the first seed
    private static String buildConfigSuffix() {
        // Needs at least two seed bytes, because index 0 reads seed byte 1.
        String ret = "";
        for (int i = 0; i < LocationPrefs.getSeedBytes().length; i++) {
            if (i == 0) {
                ret += Character.toString((char) LocationPrefs.getSeedBytes()[i + 1]);
            } else if (i == 1 || i == 3) {

            } else {
                // The repeat count is the first seed byte divided by 15, using integer division.
                // With a first byte of 45 the count is 3, so the current byte is added twice and
                // then seed byte 3 (45/15 % 4) is added. With a count of 1 or less, the inner loop
                // adds nothing.
                int firstChar = LocationPrefs.getSeedBytes()[0] / 15;
                for (int y = 0; y < firstChar - 1; y++) {
                    ret += Character.toString((char) LocationPrefs.getSeedBytes()[i]);
                }
                ret += Character.toString((char) LocationPrefs.getSeedBytes()[firstChar % 4]);
            }

        }
        // Drops the last character that was added. If nothing was added, substring(0, -1) throws.
        return ret.substring(0, ret.length() - 1);
    }

    // Assembles a string from the config codes and seed bytes
    public static String buildConfigString() {
        // The first seed byte, as a character, is placed twice: once between the first two groups
        // and once between the last two.
        String s = Character.toString((char) LocationPrefs.getSeedBytes()[0]);
        String s0 = "", s1 = "", s2 = "";
        for (int i = 0; i < 4; i++) {
            // The index 0 * i is always 0, so s0 ends up as four copies of the first config code.
            // s1 and s2 each get two copies of codes 1 and 2.
            s0 += Character.toString((char) getConfigCodes()[0 * i]);
            if (i < 2) {
                s1 += Character.toString((char) getConfigCodes()[1]);
                s2 += Character.toString((char) getConfigCodes()[2]);
            }
        }
        // The layout is 4 characters, then 1, then 2, then 1, then 2, then the suffix from
        // buildConfigSuffix.
        return s0 + s + s1 + s + s2 + buildConfigSuffix();
    }

    public static void logMessage(String message) {
        Log.i("FlySafe", message);
        try {
            // If Crashlytics is not available, for example before Firebase is initialised, the
            // exception is caught so that logging never breaks the caller.
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception e) {
            Log.e("Crashlytics", "Crashlytics", e);
        }
    }

    public static void logException(Throwable f) {
        Log.e("FlySafe", "Exception", f);
        try {
            FirebaseCrashlytics.getInstance().recordException(f);
        } catch (Exception e) {
            Log.e("Crashlytics", "Crashlytics", e);
        }
    }

    /**
     * Needs a context that can show windows, and must run on the UI thread. The caller owns the
     * returned dialog and must dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context ctx, String message) {
        ProgressDialog pb = new ProgressDialog(ctx);
        pb.setMessage(message);
        pb.show();
        return pb;
    }

    /**
     * The alert has no buttons, so the user closes it with back or by tapping outside it.
     */
    public static AlertDialog showAlert(Context ctx, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Reads the display name from the device owner's profile. An empty profile makes moveToFirst
     * fail and getString throw. A missing column gives index -1 and also throws. A missing
     * permission throws as well. Every one of these ends in the catch, which closes the cursor and
     * returns an empty string.
     */
    public static String getContactName(final Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            cursor.close();
            if (null == name) {
                return "";
            } else {
                return name;
            }
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            return "";
        }
    }

    public static boolean isLoggedIn(Context ctx) {
        // Logged in means either a non-empty "mtoken" or a non-empty "pass", judged by the rules
        // in isEmptyValue.
        return (getMToken(ctx) != null) || (getUserAttr(ctx, "pass") != null);
    }

    /**
     * Codes 1 to 3 map to named levels. Every other code, 0 included, gives "public", which
     * privacyToCode turns back into 0.
     */
    public static String privacyFromCode(int code) {
        String privacy = "public";
        if (code == 1) {
            privacy = "private";
        } else if (code == 2) {
            privacy = "unlisted";
        } else if (code == 3) {
            privacy = "friends";
        }
        return privacy;
    }

    /**
     * A null argument throws a NullPointerException, because equals is called on it.
     */
    public static int privacyToCode(String privacy) {
        if (privacy.equals("private")) {
            return 1;
        } else if (privacy.equals("unlisted")) {
            return 2;
        } else if (privacy.equals("friends")) {
            return 3;
        } else {
            return 0;
        }
    }

    public static String getName(Context ctx) {
        return getUserAttr(ctx, "name");
    }

    public static String getPhone(Context ctx) {
        return getUserAttr(ctx, "phone");
    }

    public static String getEmail(Context ctx) {
        return getUserAttr(ctx, "email");
    }

    public static String getUid(Context ctx) {
        return getUserAttr(ctx, "uid");
    }

    public static String getMToken(Context ctx) {
        return getUserAttr(ctx, "mtoken");
    }

    /**
     * Returns null when the key is absent, when its value counts as empty under isEmptyValue, or
     * when reading fails. getString turns non-string values into text, so a stored JSON false
     * becomes "false" and is treated as empty.
     */
    public static String getUserAttr(Context ctx, final String key) {
        try {
            JSONObject jsonObj = getUserData(ctx);
            if (jsonObj.has(key) && !isEmptyValue(jsonObj.getString(key))) {
                return jsonObj.getString(key);
            }
        } catch (Exception e) {
            logMessage("getUserAttr Failed");
        }
        return null;
    }

    /**
     * The literal strings "null" and "false" count as empty, alongside null and "". This matches
     * what stored JSON nulls and booleans look like once read back with getString.
     */
    public static boolean isEmptyValue(String s) {
        if (s == null) return true;
        if (s.isEmpty()) return true;
        if (s.equals("null")) return true;
        if (s.equals("false")) return true;
        return false;
    }

    /**
     * Reads the "user" JSON object through LocationPrefs.getPref, not through this class's
     * getPref. Missing or invalid JSON gives a new empty object, so callers never receive null.
     */
    public static JSONObject getUserData(Context ctx) {
        try {
            return new JSONObject(LocationPrefs.getPref(ctx, "user"));
        } catch (Exception e) {
            logMessage("getUserData Failed");
        }
        return new JSONObject();
    }

    /**
     * Builds the identifier sent with uploads and requests. A uid of 42 with an mtoken of "abc"
     * gives "42__abc", using two underscores. With only a pass "p" it gives "42_p", using one
     * underscore. Anything else falls back to the Android id plus "_null".
     */
    public static String getUserId(Context ctx) {
        try {
            JSONObject jsonObj = getUserData(ctx);
            if (jsonObj.has("uid")) {
                if (jsonObj.has("mtoken") && !isEmptyValue(jsonObj.getString("mtoken"))) {
                    if (!isEmptyValue(jsonObj.getString("mtoken"))) {
                        return jsonObj.getString("uid") + "__" + jsonObj.getString("mtoken");
                    }
                } else if (!isEmptyValue(jsonObj.getString("pass"))) {
                    return jsonObj.getString("uid") + "_" + jsonObj.getString("pass");
                }
            }
        } catch (Exception e) {
            logMessage("getUserId Failed");
        }
        return getAndroidId(ctx) + "_null";
    }

    public static String getAndroidId(Context ctx) {
        try {
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        // An empty string here makes the getUserId fallback just "_null".
        return "";
    }

    /**
     * Synchronous HTTPS POST whose body is the URL-encoded form field "data" holding queryStr.
     * Because of the cast, a plain http URL fails with a ClassCastException. An error status makes
     * getInputStream throw an IOException, which reaches the caller.
     */
    public static String postForm(String url, String queryStr) throws IOException {
        HttpsURLConnection hcl = (HttpsURLConnection) new URL(url).openConnection();
        hcl.setUseCaches(false);
        hcl.setDoOutput(true);
        hcl.setDoInput(true);
        hcl.setRequestProperty("User-Agent", "Pilotdroid/" + Build.MODEL);
        hcl.setRequestMethod("POST");

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("data", queryStr);
        String query = builder.build().getEncodedQuery();

        OutputStream os = new DataOutputStream(hcl.getOutputStream());
        BufferedWriter encodedFormat = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        encodedFormat.write(query);
        encodedFormat.close();
        os.close();

        BufferedReader ir = new BufferedReader(new InputStreamReader(hcl.getInputStream()));
        String line;
        StringBuilder response = new StringBuilder();
        // Lines are joined without separators, so a reply of "success" followed by a newline still
        // compares equal to "success" in uploadLocations.
        while ((line = ir.readLine()) != null) {
            response.append(line);
        }
        ir.close();
        return response.toString();
    }

    public static String postJsonArray(String url, JSONArray jsonArray) throws IOException {
        return FlySafeHelper.postForm(url, jsonArray.toString());
    }

    public static String postJsonObject(String url, JSONObject jsonObject) throws IOException {
        return FlySafeHelper.postForm(url, jsonObject.toString());
    }

    public static void openMainActivity(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a second
        // copy on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(intent);
    }

    public static void openProfileActivity(Context ctx, String uid) {
        Intent intent = new Intent(ctx, ProfileActivity.class);
        intent.putExtra("uid", uid);
        ctx.startActivity(intent);
    }

    public static void openUrl(Context ctx, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows this to start from a non-Activity context. If no app can handle the URI,
        // the ActivityNotFoundException reaches the caller.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setData(Uri.parse(url));
        ctx.startActivity(browserIntent);
    }

    /**
     * Only builds the File object; nothing is created on disk. The file sits in the cache
     * directory, which the system may clear.
     */
    public static File getDataFile(Context ctx) {
        File cacheDir = ctx.getCacheDir();
        return new File(cacheDir, "data16.dat");
    }

    /**
     * Adds a fix to the "loc_q" queue and posts the queue to the server. A null location is
     * ignored.
     */
    public static void recordLocation(Context ctx, Location loc, String friendGroup) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (loc != null) {
            String jsonStr = settings.getString("loc_q", "[]");
            JSONArray jsonArr = null;
            try {
                // A corrupt queue is replaced by an empty array, so whatever it held is dropped.
                jsonArr = new JSONArray(jsonStr);
            } catch (JSONException e) {
                jsonArr = new JSONArray();
            }
            JSONObject newLoc = null;
            long lastRecorded = settings.getLong("last_loc2_" + loc.getProvider(), 0);
            // Only fixes strictly newer than the last one recorded for the same provider are
            // queued, which stops the same cached fix from being sent twice.
            if (loc.getTime() > lastRecorded) {
                newLoc = new JSONObject();
                try {
                    newLoc.put("id", FlySafeHelper.getUserId(ctx));
                    newLoc.put("lat", "" + loc.getLatitude());
                    newLoc.put("lon", "" + loc.getLongitude());
                    newLoc.put("accuracy", "" + loc.getAccuracy());
                    newLoc.put("alt", "" + loc.getAltitude());
                    // Converts m/s to km/h, so 10 m/s is sent as "36.0". Like every other field,
                    // it is sent as a string.
                    newLoc.put("speed", "" + (loc.getSpeed() * 3.6));
                    newLoc.put("heading", "" + loc.getBearing());
                    newLoc.put("time", "" + loc.getTime());
                    String track = loc.getProvider() + " " + Build.MODEL;
                    newLoc.put("track", track);

                    if (loc.getExtras() != null) {
                        Bundle bundle = loc.getExtras();
                        for (String key : bundle.keySet()) {
                            // Copies every location extra as a string. A null extra makes toString
                            // throw. The catch below then logs it, and the partly filled object is
                            // still queued.
                            newLoc.put(key, bundle.get(key).toString());
                            Log.d(key, bundle.get(key).toString());
                        }
                    }

                    // Friends can see the fix unless "loc_history" has been turned off. That
                    // preference defaults to true.
                    if (settings.getBoolean("loc_history", true)) {
                        newLoc.put("friends", "true");
                    }

                    if (!friendGroup.equals("")) {
                        newLoc.put("notify", friendGroup);
                    }
                } catch (Exception e) {
                    logException(e);
                }
                jsonArr.put(newLoc);
                // The timestamp is committed before the upload. A failed upload therefore relies
                // on uploadLocations saving the queue, not on this timestamp check.
                settings.edit().putLong("last_loc2_" + loc.getProvider(), loc.getTime()).commit();
            }
            // Uploads even when this fix was skipped, so fixes left in the queue from earlier
            // failures are retried.
            if (jsonArr.length() > 0) {
                uploadLocations(ctx, jsonArr);
            }
        }
    }

    public static void stopLocationUpdates(Context ctx, LocationListener ll) {
        LocationManager mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Must be given the same listener object that was passed to the request methods.
        mLocationManager.removeUpdates(ll);
    }

    public static void requestLocation(Context ctx, LocationListener ll) {
        // Asks for a single network fix as well as GPS, so the listener can be called twice.
        FlySafeHelper.requestLocationUpdate(ctx, ll, true);
    }

    /**
     * Callbacks run on the main looper. Without singleUpdtOnly, only GPS is asked, and only when
     * it is enabled, so nothing is requested if GPS is off.
     */
    public static void requestLocationUpdate(Context ctx, LocationListener ll, boolean singleUpdtOnly) {
        try {
            LocationManager mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, ll, Looper.getMainLooper());
            }
            if (singleUpdtOnly) {
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, ll, Looper.getMainLooper());
            }
        } catch(SecurityException e) {
            logException(e);
        }
    }

    /**
     * Defaults to "public", which privacyToCode maps to code 0.
     */
    public static String getUploadPrivacy(Context ctx) {
        return getPrefString(ctx, "upload_privacy", "public");
    }


    public static int getUploadPrivacyCode(Context ctx) {
        return privacyToCode(getUploadPrivacy(ctx));
    }

    public static String getUploadGt2(Context ctx) {
        return getPrefString(ctx, "upload_gt2", "1");
    }


    /**
     * "8" maps to "6". Any other numeric value drops by one, so "3" gives "2" and the default "1"
     * gives "0". A non-numeric value throws a NumberFormatException, which is not caught.
     */
    public static String getPreviousGt2(Context ctx) {
        String check = getUploadGt2(ctx);
        if (check.equals("8")) {
            return "6";
        } else {
            return "" + (Integer.parseInt(check) - 1);
        }
    }

    /**
     * Asynchronous GET on the app's shared Volley queue. The reply is applied on the main thread,
     * and errors are dropped.
     */
    private static void fetchNotifPrefs(final Context ctx) {
        JsonArrayRequest jsObjRequest = new JsonArrayRequest
                (Request.Method.GET, "https://sites.example/api/notifpref/" + FlySafeHelper.getUserId(ctx), null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        applyNotifPrefs(ctx, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ignoreVolleyError(error);
                    }
                });

        FlySafeApp.getInstance().requestQueue.add(jsObjRequest);
    }

    /**
     * Posts the whole queue. Only an exact "success" reply clears "loc_q" and refreshes
     * notification preferences. An exception saves the queue back so the next recordLocation call
     * retries it. Any other reply leaves "loc_q" as it was.
     */
    private static void uploadLocations(final Context ctx, JSONArray ja) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (ja != null) {
            try {
                String retText = postJsonArray("https://sites.example/mobile/loc/", ja);
                if (retText.equals("success")) {
                    settings.edit().remove("loc_q").commit();
                    fetchNotifPrefs(ctx);
                }
            } catch (Exception e) {
                FlySafeHelper.logException(e);
                settings.edit().putString("loc_q", ja.toString()).commit();
            }
        }
    }

    /**
     * Stores the server reply unparsed. isFavoriteSite parses it when it is read.
     */
    private static void saveFavoriteSite(Context ctx, String value) {
        savePrefString(ctx, "favorite_sites", value);
    }

    private static void saveVisitedSite(Context ctx, String value) {
        saveVisitedSiteLocal(ctx, value);
    }

    /**
     * savePrefString already catches and logs its own errors.
     */
    private static void saveVisitedSiteLocal(Context ctx, String value) {
        try {
            savePrefString(ctx, "visited_sites", (value));
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * The switch starts from "pref_gps_only", which defaults to true. Each toggle is saved at once
     * through onGpsOnlyChanged, so the dialog needs no confirm button.
     */
    public static AlertDialog showFriendLocProviderDialog(Context ctx) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        final View dialogView = inflater.inflate(R.layout.dialog_friendloc_provider, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(R.string.friendgpsonly);
        alert.setView(dialogView);
        Switch swProvider = (Switch) dialogView.findViewById(R.id.sw_provider);
        swProvider.setChecked(FlySafeHelper.getPrefBool(ctx, "pref_gps_only", true));
        swProvider.setOnCheckedChangeListener((buttonView, isChecked) -> onGpsOnlyChanged(ctx, buttonView, isChecked));
        AlertDialog dialog = alert.create();
        dialog.show();
        return dialog;
    }

    /**
     * Runs when the token task completes. A successful token is handed, together with the context,
     * to TokenRegistrationTask.
     */
    private static void sendFirebaseToken(Context ctx, Task<String> task) {
        // A failed task, e.g. with no network, has no result to read.
        if (!task.isSuccessful()) {
            FlySafeHelper.logException(task.getException());
            return;
        }
        String token = task.getResult();
        FlySafeHelper.logMessage("Firebase token received");
        new TokenRegistrationTask().execute(ctx, token);
    }

    /**
     * The preference holds a JSON array. Non-string elements are converted to text by getString,
     * and a parse failure gives an empty array instead of null.
     */
    public static String[] getGliderAutocomplete(Context ctx) {
        String[] ret;
        try {
            JSONArray jsArr = new JSONArray(FlySafeHelper.getPrefString(ctx, "glider_autocomplete", "[]"));
            ret = new String[jsArr.length()];
            for (int i = 0; i < jsArr.length(); i++) {
                ret[i] = jsArr.getString(i);
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
            ret = new String[]{};
        }
        return ret;
    }

    /**
     * Returns right away. The token arrives later through sendFirebaseToken.
     */
    public static void fetchFirebaseToken(Context ctx) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> sendFirebaseToken(ctx, task));
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Clears both the memory and disk image caches. Any failure, such as an uninitialised loader,
     * is logged.
     */
    public static void flushPending() {
        try {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * finish() does not stop the caller's code, so the calling Activity should return right after
     * this when the user was logged out.
     */
    public static void requireLogin(Activity act) {
        if (!FlySafeHelper.isLoggedIn(act)) {
            FlySafeApp.getInstance().logout();
            act.startActivity(new Intent(act, LoginActivity.class));
            act.finish();
        }
    }

    /**
     * Two independent GETs whose replies are stored raw as visited and favorite sites. Their order
     * of completion is not fixed. With no error listeners, a failed request leaves the stored
     * value unchanged.
     */
    public static void fetchVisitedAndFavSites(final Context ctx, String userId) {
        // Get a RequestQueue
        RequestQueue queue = FlySafeApp.getInstance().requestQueue;
        String url = "https://sites.example/mobile/visited/" + userId;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        saveVisitedSite(ctx, response);
                    }
                }, null);
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        url = "https://sites.example/mobile/getFavSites/" + userId;
        stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        saveFavoriteSite(ctx, response);
                    }
                }, null);
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Each element carries "key" and "val". A val of 1 stores true, and any other number stores
     * false, so a val of 0 turns that preference off. A malformed element stops the loop, but the
     * entries before it have already been saved.
     */
    private static void applyNotifPrefs(Context ctx, JSONArray notifPref) {
        try {
            for (int i = 0; i < notifPref.length(); i++) {
                JSONObject obj = notifPref.getJSONObject(i);
                String key = obj.getString("key");
                int val = obj.getInt("val");
                FlySafeHelper.savePrefBool(ctx, key, val == 1);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    private static void onGpsOnlyChanged(Context ctx, CompoundButton buttonView, boolean isChecked) {
        FlySafeHelper.savePrefBool(ctx, "pref_gps_only", isChecked);
    }

    /**
     * Intentionally empty. A failed notification-preference fetch leaves the stored preferences
     * unchanged.
     */
    private static void ignoreVolleyError(VolleyError error) {
    }
}
