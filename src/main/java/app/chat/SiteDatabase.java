/*
 * Opens an SQLCipher database read-only and answers map queries against its olc_sites table. The
 * one-argument constructor first copies the asset "data16.dat" over the app's data file and then
 * opens that file, while the two-argument constructor opens the given path with no copy. If
 * opening fails, the instance holds an empty in-memory database instead; queries naming olc_sites
 * then throw, which findNearestSiteName catches while the two viewport queries pass the error to
 * their caller. Callers own every returned Cursor and must close it, and must call close on this
 * object when done.
 */
package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.database.SQLiteDatabase;

public class SiteDatabase {

    /**
     * Assigned once in openDatabase, to either the opened file or the in-memory fallback, so it is
     * non-null after construction.
     */
    private SQLiteDatabase database;

    public SiteDatabase(Context context) {
        // The copy runs on every construction and overwrites the data file, and it must finish
        // before openDatabase so that the file opened is the fresh asset copy.
        copyDatabaseFromAssets(context);
        openDatabase(context, FlySafeHelper.getDataFile(context).getAbsolutePath());
    }

    public SiteDatabase(Context context, String databasePath) {
        openDatabase(context, databasePath);
    }

    private void copyDatabaseFromAssets(Context context) {

        try {
            // Copies in 4096-byte chunks; the loop ends when read returns 0 or -1.
            InputStream inputStream = context.getAssets().open("data16.dat");
            File file = FlySafeHelper.getDataFile(context);
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buff = new byte[4096];
            int len;

            while ((len = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, len);
            }

            inputStream.close();
            outputStream.flush();
            outputStream.close();
        }
        catch(Exception ex){
            // A failed copy is only logged, and the constructor still opens whatever file is at
            // that path.
            FlySafeHelper.logException(ex);
        }


    }

    private void openDatabase(Context context, String dbPath) {



        // SQLCipher needs its native libraries loaded before any database call, the in-memory
        // fallback included.
        SQLiteDatabase.loadLibs(context);
        try {

            // Opened read-only, with the key produced by FlySafeHelper.encodeValue from the same
            // path string.
            database = SQLiteDatabase.openDatabase(dbPath, FlySafeHelper.encodeValue(dbPath), null, SQLiteDatabase.OPEN_READONLY);
        }
        catch(Exception ex) {
            // fall back to an empty in-memory database
            database = SQLiteDatabase.create(null, "");
            FlySafeHelper.logException(ex);
        }
    }

    public void close() {
        // After this, the instance cannot run further queries.
        this.database.close();
    }

    /**
     * Returns sites strictly inside the viewport that have flights and fail = 0. At zoom 11 or
     * more, every match is returned; below 11, for example at 10.5, only the 50 with the most
     * flights are returned, which limits the rows at wide views.
     */
    public Cursor queryNonFailedSites(LatLngBounds latLngBounds, float zoomLevel) {
        LatLng northeast = latLngBounds.northeast;
        LatLng southwest = latLngBounds.southwest;
        Cursor cursor;
        if(zoomLevel >= 11.0f){
            cursor = database
                    .rawQuery("SELECT * FROM olc_sites " +
                                    "WHERE lat > ? AND lat < ? AND lon > ? AND lon < ? AND flights > 0 AND `fail` = 0",
                            new String[]{
                                    "" + (southwest.latitude),
                                    "" + (northeast.latitude),
                                    "" + (southwest.longitude),
                                    "" + (northeast.longitude)

                            }
                    );

        }
        else {
            cursor = database
                    .rawQuery("SELECT * FROM olc_sites " +
                                    "WHERE lat > ? AND lat < ? AND lon > ? AND lon < ? AND flights > 0 AND `fail` = 0 ORDER BY flights desc limit 50",
                            new String[]{
                                    "" + (southwest.latitude),
                                    "" + (northeast.latitude),
                                    "" + (southwest.longitude),
                                    "" + (northeast.longitude)

                            }
                    );
        }
        return cursor;
    }

    /**
     * Same viewport bounds and zoom cut-off as queryNonFailedSites, but it selects rows with fail
     * = 1 and lz = 1, so the two queries never return the same row.
     */
    public Cursor queryLaunchSites(LatLngBounds latLngBounds, float zoomLevel) {
        LatLng northeast = latLngBounds.northeast;
        LatLng southwest = latLngBounds.southwest;
        Cursor cursor;
        if(zoomLevel >= 11.0f){
            cursor = database
                    .rawQuery("SELECT * FROM olc_sites " +
                                    "WHERE lat > ? AND lat < ? AND lon > ? AND lon < ? AND flights > 0 AND `fail` = 1 AND lz = 1",
                            new String[]{
                                    "" + (southwest.latitude),
                                    "" + (northeast.latitude),
                                    "" + (southwest.longitude),
                                    "" + (northeast.longitude)

                            }
                    );

        }
        else {
            cursor = database
                    .rawQuery("SELECT * FROM olc_sites " +
                                    "WHERE lat > ? AND lat < ? AND lon > ? AND lon < ? AND flights > 0 AND `fail` = 1 AND lz = 1 ORDER BY flights desc limit 50",
                            new String[]{
                                    "" + (southwest.latitude),
                                    "" + (northeast.latitude),
                                    "" + (southwest.longitude),
                                    "" + (northeast.longitude)

                            }
                    );
        }
        return cursor;
    }

    /**
     * Narrows candidates to a box of plus or minus 0.1 degrees around the position, then measures
     * each candidate's true distance and keeps the name of the closest one. For position 46.0, 8.0
     * the box is latitude 45.9 to 46.1 and longitude 7.9 to 8.1, about 11 km each way in latitude.
     * It returns "" when no site lies in the box or when an error occurs.
     */
    public String findNearestSiteName(LatLng position)
    {
        String closestSite = "";
        try {
            Cursor cursor = database
                    .rawQuery("SELECT * FROM olc_sites " +
                                    "WHERE lat between ? - 0.1 and ? + 0.1 and lon between ? - 0.1 and ? + 0.1",
                            new String[]{
                                    position.latitude + "",
                                    position.latitude + "",
                                    position.longitude + "",
                                    position.longitude + ""
                            }
                    );

            // One array is reused for each row; Location.distanceBetween writes the distance in
            // metres into results[0].
            float[] results = new float[]{0};
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and "" is returned.
            cursor.moveToFirst();
            double bestResult = Double.MAX_VALUE;
            while (!cursor.isAfterLast()) {
                String siteName = cursor.getString(cursor.getColumnIndex("name"));
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                Location.distanceBetween(position.latitude, position.longitude, lat, lon, results);
                float distanceMeters = results[0];

                // The strict comparison keeps the first of two equally distant sites.
                if(distanceMeters < bestResult)
                {
                    bestResult = distanceMeters;
                    closestSite = siteName;
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        catch(Exception ex){
            FlySafeHelper.logException(ex);
            // An error gives the same result as finding no site.
            return "";
        }
        return closestSite;
    }

}
