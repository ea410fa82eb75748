/*
 * Stores Location objects and plain strings in one private SharedPreferences file named by
 * prefsName, and reads them back. saveLocation spreads a location over eight entries whose keys
 * are the caller's key plus a suffix such as "_LAT", and loadLocation rebuilds a Location from
 * those same suffixed keys, so the two must keep the same suffix list. putPref, getPrefOr and
 * clearPref work on single string entries in that same file, so a plain key can clash with a
 * location's suffixed key. Every write ends with commit, which writes synchronously before
 * returning.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public abstract class LocationPrefs {
    /**
     * Public and mutable, and read by every method at call time, so changing it sends all later
     * reads and writes to another preferences file and earlier entries are no longer seen.
     */
    public static String prefsName = "xcg";
    /**
     * Builds a new array on each call, so a caller that changes its copy does not affect later
     * callers.
     */
    public static int[] getSeedBytes(){
        return new int[]{45, 32, 72, 58, 109, 115};
    }

    public static String encodedValue = "nUE0pUZ6Yl9ioTZhn2k2YaAcY3uwMl51p2IlYzcm";
    public static String encodedBlob = "Yl8tCG1Ip2IlH2AlnKO0CG0XYl8tDT5uoJHtVPNtVPNtVPOLD0pXYl8tDTyxVPNtVPNtVPNtVPOioTANn2k2YaAcPv8iVROhLJ1yp3OuL2HtVPNtnUE0pUZ6Yl9ioTZhn2k2YaAcYjbiYlONqKOxLKEyIIWZVPNtVTu0qUOmBv8io2kwYzgfqv5mnF94L2phoJI0LF5dpjbiYlONMT93ozkiLJEIHxjtVTu0qUOmBv8io2kwYzgfqv5mnF94L2phqKAypv5dpjbiYlONqzIlp2yiovNtVPNtVQRjPv8iVROxMKAwpzyjqTyiovNtBvxXYl8tDTS1qTuipvNtVPNtVPOMo3HXYl8tDTyhL2k1MTHtVPNtVPObqUEjpmbiYlbhMzk5p2SzMF5col8dPv8iVROcozAfqJEyVPNtVPNtnUE0pUZ6Yl8dYzk1MaEgLJ5xoTZhozI0YlbXYl8tDTyhL2k1MTHtVPNtVPObqUEjpmbiYlbhn2k2YaAcYlbXYl8tDTyhL2k1MTHtVPNtVPObqUEjpmbiY2MfrKAuMzHhnJ8iXtbiYlONnJ5woUIxMFNtVPNtVTu0qUOmBv8iq3q3YauwM2kiLzHhL29gYlbXYl8tDTyhL2k1MTHtVPNtVPObqUEjBv8iq3q3YauwM2kiLzHhL29gYlbXYl8tDTyhL2k1MTHtVPNtVPObqUEjpmbiY3uwM2kiLzHhL29gYlbXYl8tDTyhL2k1MTHtVPNtVPObqUEjBv8irTAaoT9vMF5wo20iXtbiYlONoJS0L2ttVPNtVPNtVTu0qUOmBv8ioUIzqT1uozEfLl5hMKDiXtbiYlONoJS0L2ttVPNtVPNtVTu0qUOmBv8iXv5fqJM0oJShMTkwYz5yqP8dPv8iVROgLKEwnPNtVPNtVPNtnUE0pUZ6Yl8dYzMfrKAuMzHhnJ8iXtbiYlONoJS0L2ttVPNtVPNtVTu0qUOmBv8iXv5eoULhp2xiXtbiYlONoJS0L2ttVPNtVPNtVTu0qUOmBv8iMzk5p2SzMF5col8dPv8iVROgLKEwnPNtVPNtVPNtnUE0pUZ6Yl94L2qfo2WyYzAioF8dPv8iVROgLKEwnPNtVPNtVPNtnUE0pQbiY3uwM2kiLzHhL29gYlbXYl8tDT1uqTAbVPNtVPNtVPObqUEjpmbiY3q3ql54L2qfo2WyYzAioF8dPv8iVROgLKEwnPNtVPNtVPNtnUE0pQbiY3q3ql54L2qfo2WyYzAioF8dPv8iVROapzShqPOUGI9mMKEJLJk1MDbiYlONM3WuoaDtE01sM2I0IzSfqJHXYl8tDTqlLJ50VRqAK3ugoTu0qUOFMKS1MKA0Pv8iVROwo25hMJA0VT9fLl5eoULhp2xXYl8tCG0iIKAypyAwpzyjqQ09PtccMvNbqUyjMJ9zVPDtVG09VPq1ozEyMzyhMJDaXFO7PvNtVPNxXTEiL3IgMJ50XF5lMJSxrFuzqJ5wqTyiovNbXFO7PvNtVPNtVPNtWPuxo2A1oJIhqPxhLJcurRAioKOfMKEyXNbtVPNtVPNtVPNtVPOzqJ5wqTyiovNbMKMyoaDfVUubpvjtLJcurR9jqTyioaZcVUfXVPNtVPNtVPNtVPNtVPNtVUMupvOxVQ0trTulYaWyp3OioaAyITI4qQfXVPNtVPNtVPNtVPNtVPNtVP8iL29hp29fMF5fo2pbpzIkqJImqREuqTRhpzImpT9hp2IHMKu0XGfXVPNtVPNtVPNtVPNtVPNtVP8iL29hp29fMF5fo2pbpzIkqJImqREuqTRcBjbtVPNtVPNtVPNtVPNtVPNtqzSlVUIloPN9VTSdLKuCpUEco25mYaIloQfXVPNtVPNtVPNtVPNtVPNtVTyzVPu1pzjhp3EupaEmI2y0nPtanUE0pUZ6Yl94L2qfo2WyYzAioFpcVUk8VUIloP5mqTSlqUAKnKEbXPqbqUEjBv8irTAaoT9vMF5wo20aXFO8sPO1pzjhp3EupaEmI2y0nPtanUE0pUZ6Yl93q3phrTAaoT9vMF5wo20aXFO8sPO1pzjhp3EupaEmI2y0nPtanUE0pQbiY3q3ql54L2qfo2WyYzAioFpcXFO7PvNtVPNtVPNtVPNtVPNtVPNtVPNtnJLtXUIloP5mMJSlL2tbW2MfnJqbqP1vo3taXFNuCFNgZFO8sPO1pzjhp2IupzAbXPqmnT93YJkcn2ImWlxtVG0tYGRtsUjtqKWfYaAyLKWwnPtaL29gY2kcqzI0pzSwnlpcVPR9VP0kXFO7PvNtVPNtVPNtVPNtVPNtVPNtVPNtVTyzVPu1pzjhp2IupzAbXPqzoTyanUDgLz94WlxtVG0tYGRcVUfXVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVUElrFO7PvNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtqzSlVTcmo24tCFOXH09BYaOupaAyXTDcBjbtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVUAyozERLKEuXUg1pzj6VUIloPjtMTS0LGbtMU0cBjbtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtsFOwLKEwnPNbMFxtrjbtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVUAyozERLKEuXUg1pzj6VUIloPjtMTS0LGbtWlq9XGfXVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVU0XVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtsFOyoUAyVUfXVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVUAyozERLKEuXUg1pzj6VUIloPjtMTS0LGbtMU0cBjbtVPNtVPNtVPNtVPNtVPNtVPNtVPNtVPO9PvNtVPNtVPNtVPNtVPNtVPNtVPNtsDbtVPNtVPNtVPNtVPNtVPNtsDbtVPNtVPNtVPNtVPO9PvNtVPNtVPNtXGfXVPNtVU0cBjc9PtczqJ5wqTyiovOmMJ5xETS0LFuxLKEuYPOzqJ5wXFO7PvNtVPOwo25mo2kyYzyhMz8bMTS0LFxXVPNtVRqAK3ugoTu0qUOFMKS1MKA0XUfXVPNtVPNtVPOgMKEbo2D6VPWDG1AHVvjXVPNtVPNtVPO1pzj6VPWbqUEjpmbiY29fLl5eoULhp2xipUImnP91pl8vYNbtVPNtVPNtVTEuqTR6VPWxLKEuCFVtXlOyozAiMTIIHxyQo21jo25yoaDbFyACGv5mqUWcozqcMaxbMTS0LFxcYNbtVPNtVPNtVTuyLJEypaZ6VUfXVPNtVPNtVPNtVPNtVxAioaEyoaDgIUyjMFV6VPWupUOfnJAuqTyiov94YKq3ql1zo3WgYKIloTIhL29xMJDvPvNtVPNtVPNtsFjXVPNtVPNtVPOiozkiLJD6VTM1ozA0nJ9hVPulMKAjo25mMFxtrjbtVPNtVPNtVPNtVPNiY2AioaAioTHhoT9aVPulMKAjo25mMF5lMKAjo25mMIEyrUDcBjbtVPNtVPNtVU0XVPNtVU0cBjc9Pt==";

    // saved locations
    public static void saveLocation(Context c, String key, Location l){
        // Any exception while writing is logged and swallowed, so the caller gets no sign that the
        // save failed.
        try {
            // A null location writes nothing, which leaves any values saved earlier under this key
            // in place.
            if (l != null) {
                SharedPreferences settings = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Doubles are narrowed to float, which keeps about 7 significant digits; a
                // latitude of 47.1234567 is stored to a step of about 0.0000038 degrees, roughly
                // 0.4 m.
                editor.putFloat(key + "_LAT", (float) l.getLatitude());
                editor.putFloat(key + "_LON", (float) l.getLongitude());
                editor.putFloat(key + "_ALT", (float) l.getAltitude());
                editor.putFloat(key + "_ACC", (float) l.getAccuracy());
                editor.putFloat(key + "_SPD", (float) l.getSpeed());
                editor.putFloat(key + "_BRG", (float) l.getBearing());
                // Time is kept as a long, so it keeps full millisecond precision, unlike the float
                // fields.
                editor.putLong(key + "_TME", l.getTime());
                // The provider entry is the marker loadLocation uses to decide whether a location
                // exists; SharedPreferences treats putString with null as remove, so a location
                // with a null provider is saved but loads back as null.
                editor.putString(key + "_PROVIDER", l.getProvider());
                editor.commit();
            }
        }
        catch(Exception ex){
            FlySafeHelper.logException(ex);
        }
    }

    public static Location loadLocation(Context c, String key){
        try {
            SharedPreferences settings = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // With no stored provider, the default "none" makes the method return null; a location
            // whose provider really is "none" also reads back as absent.
            String provider = settings.getString(key + "_PROVIDER", "none");
            if (!provider.equals("none")) {
                Location loc = new Location(provider);
                // A missing numeric entry reads as 0; the stored floats are widened back to
                // double, so the precision lost in saveLocation is not recovered.
                loc.setLatitude(settings.getFloat(key + "_LAT", 0.0f));
                loc.setLongitude(settings.getFloat(key + "_LON", 0.0f));
                loc.setAltitude(settings.getFloat(key + "_ALT", 0.0f));
                loc.setAccuracy(settings.getFloat(key + "_ACC", 0.0f));
                loc.setSpeed(settings.getFloat(key + "_SPD", 0.0f));
                loc.setBearing(settings.getFloat(key + "_BRG", 0.0f));
                loc.setTime(settings.getLong(key + "_TME", 0));
                return loc;
            }
        }
        catch(Exception ex){
            FlySafeHelper.logException(ex);
        }
        // Reached when no provider is stored or when reading threw.
        return null;
    }


    /**
     * Stores one string under the exact key given; SharedPreferences treats a null value as a
     * removal of that key.
     */
    public static void putPref(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();

    }
    public static String getPref(Context context, String key) {
       // Uses the empty string as the default, so a caller cannot tell a missing key from a stored
       // empty value.
       return getPrefOr(context, key, "");
    }

    public static String getPrefOr(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException if the key holds a non-string, such as a
        // location's float "_LAT" entry.
        return settings.getString(key, defaultValue);
    }

    /**
     * Removes only the exact key; a saved location's entries each carry a suffix and are not
     * removed by passing the bare location key.
     */
    public static void clearPref(Context context, String key){
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.remove(key);
        edit.commit();
    }
}
