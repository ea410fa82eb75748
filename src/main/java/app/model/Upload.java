/*
 * Upload entry built from one JSON object: entries with a filename key are read by readFromFile,
 * which also reads done, fid and error, and the others by readFromJson, which reads id. Both
 * lowercase the md5, and the file name is cut to its lowercased last path part.
 */
package app.model;

import java.io.File;

import app.chat.TimeUtils;

import static app.chat.FlySafeHelper.isEmptyValue;
import static app.chat.FlySafeHelper.logException;

import org.json.JSONObject;

public class Upload {
    public String fileName;
    public String md5;
    public String privacy;
    public String flightId;
    public String error;
    public String siteName;
    public String distance;
    public String duration;

    public int done;

    public JSONObject json;


    public Upload(JSONObject json) {
        done = -1;
        md5 = "";
        fileName = "";
        privacy = "";
        flightId = "";
        error = "";
        siteName = "/";
        distance = "0";
        duration = "00:00";
        this.json = json;
        if (json.has("filename"))
            readFromFile(json);
        else
            readFromJson();
    }

    /**
     * Returns "" rather than the field default, so a missing sname turns the default "/" into "";
     * only done and duration keep their defaults when keys are absent.
     */
    private String readString(String key) {
        try {
            String value = json.getString(key);
            if (!isEmptyValue(value))
                return value;
        } catch (Exception e) {
            logException(e);
        }
        return "";
    }

    private void readFromJson() {
        try {
            md5 = readString("md5").toLowerCase();
            privacy = readString("privacy");
            flightId = readString("id");
            siteName = readString("sname");
            distance = readString("km");
            if (!readString("duration").isEmpty())
                duration = TimeUtils.formatHoursMinutes(json.getInt("duration"));
        } catch (Exception e) {
            logException(e);
        }
    }

    private void readFromFile(JSONObject json) {
        try {
            // done is read first, so without it the exception skips every later field and all
            // defaults remain.
            done = json.getInt("done");
            md5 = readString("md5").toLowerCase();
            privacy = readString("privacy");
            flightId = readString("fid");
            error = readString("error");
            siteName = readString("sname");
            distance = readString("km");
            // For example "/data/Flights/A.IGC" becomes "a.igc".
            fileName = new File(readString("filename")).getName().toLowerCase();
            if (!readString("duration").isEmpty())
                duration = TimeUtils.formatHoursMinutes(json.getInt("duration"));
        } catch (Exception e) {
            logException(e);
        }

    }

    @Override
    public String toString() {
        return json.toString();
    }
}
