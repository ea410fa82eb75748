/*
 * Holds one flight's data for display, filled either from a server JSON object by the JSON
 * constructor or from a recorded track by addPoint calls followed by computeSummary, which derives
 * times, altitudes and length from the points. readStats and readNote add optional extras
 * afterwards. bindView then writes the resulting strings into a flight detail layout, hides rows
 * whose value is null, picks the layout by type and wires the pilot and site labels to open their
 * activities. Most fields are formatted strings, so in bindView a null value hides its row.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.ProfileActivity;
import com.rentatec.xcglobesites.activity.SiteActivity;

import app.chat.TimeUtils;

import static app.chat.FlySafeHelper.isEmptyValue;
import static app.chat.FlySafeHelper.logException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Flight {

    public String id, pilot, site, siteId, pilotUid, glider;
    public String date;
    public String privacy;
    public String note = "";
    public int duration;

    public String takeoffTime, takeoffAlt;
    public String landingTime, landingAlt;
    public String maxAlt;
    public String maxSpeed;
    public String minVar, maxVar;

    /**
     * Selects the bindView layout: 0 shows the hike row instead of the score, -1 hides the score
     * row, and 2 and 3 set their own icon.
     */
    public int type = 0;
    public double score;
    public double km;

    public String durationText;

    public JSONObject rawJson, flightJson;
    public boolean selected = false;
    public boolean expanded = false;

    public FlightStats stats;

    /**
     * Raw list of TrackPoint; computeSummary casts every element, so only TrackPoint objects may
     * be added.
     */
    public ArrayList points;

    public Flight() {
        pilotUid = "";
        points = new ArrayList();
    }

    /**
     * Optional keys are read only when present; duration and date are required, and if either is
     * missing or malformed the exception skips every later step, leaving the time strings, hmax,
     * maxvar and minvar null.
     */
    public Flight(JSONObject json) {
        pilotUid = "";
        this.rawJson = json;
        try {
            flightJson = json.getJSONObject("flight");

            if (flightJson.has("id"))
                id = flightJson.getString("id");

            if (flightJson.has("uid"))
                pilotUid = flightJson.getString("uid");

            if (flightJson.has("sid2"))
                siteId = flightJson.getString("sid2");

            if (flightJson.has("privacy"))
                privacy = flightJson.getString("privacy");

            if (flightJson.has("uname"))
                pilot = flightJson.getString("uname");

            if (flightJson.has("sname"))
                site = flightJson.getString("sname");

            if (flightJson.has("gname"))
                glider = flightJson.getString("gname");

            if (flightJson.has("score"))
                score = flightJson.getDouble("score");

            if (flightJson.has("km"))
                km = flightJson.getDouble("km");

            if (flightJson.has("type"))
                type = flightJson.getInt("type");

            if (flightJson.has("vmax"))
                maxSpeed = flightJson.getString("vmax");


            duration = flightJson.getInt("duration");

            // Example: a takeoff at 10:00 with duration 5400 seconds gives a landing time of
            // 11:30.
            Date flightdate = TimeUtils.parseLocalDateTime(flightJson.getString("date"));

            date = TimeUtils.formatDate(flightdate);
            takeoffTime = TimeUtils.formatTime(flightdate);
            landingTime = TimeUtils.formatTime(TimeUtils.addSecondsToDate(flightdate, duration));
            durationText = TimeUtils.formatHoursMinutes(duration);

            if (flightJson.has("hmax"))
                maxAlt = flightJson.getString("hmax") + "m";

            // minVar and maxVar come from the outer JSON object, not from the flight object, and
            // carry an "m/s" suffix.
            if (json.has("maxvar"))
                maxVar = json.getString("maxvar") + "m/s";

            if (json.has("minvar"))
                minVar = json.getString("minvar") + "m/s";

        } catch (Exception e) {
            logException(e);
        }
    }

    private void openPilotProfile(View view) {
        startProfile(view.getContext(), pilotUid);
    }

    /**
     * Opens the site only when a site id was read, so a flight without sid2 ignores the click.
     */
    private void openSite(View view) {
        if (!isEmptyValue(siteId))
            startSite(view.getContext(), siteId);
    }

    private void startProfile(Context ctx, String uid) {
        Intent intent = new Intent(ctx, ProfileActivity.class);
        intent.putExtra("uid", uid);
        ctx.startActivity(intent);
    }

    private void startSite(Context ctx, String sid) {
        Intent intent = new Intent(ctx, SiteActivity.class);
        intent.putExtra("sid", sid);
        ctx.startActivity(intent);
    }

    /**
     * On any missing or malformed key the stats stay as they were, null unless set before, and
     * bindView then keeps its own hike text.
     */
    public void readStats(JSONObject json) {
        try {
            stats = new FlightStats(json.getInt("duration"), json.getDouble("km"), json.getInt("alt"));
        } catch (Exception e) {
            logException(e);
        }
    }

    public void addPoint(LatLng pos, int alt, long time) {
        points.add(new TrackPoint(pos, alt, time));
    }

    /**
     * Points are taken in list order: the first gives takeoff time and altitude, the last gives
     * landing. Times are milliseconds. With no points, both times are 0 and maxAlt becomes
     * "-2147483648m". km becomes the track length, for the average speed.
     */
    public void computeSummary() {
        int alt;
        long time, firsttime = 0, lasttime = 0;
        int i = 0, maxalt = Integer.MIN_VALUE;
        km = 0;
        for (Object p : points) {
            TrackPoint pt = (TrackPoint) p;
            // Each leg runs from the previous point to this one, so n points give n-1 legs; legs
            // of 1.2 and 0.8 km give km = 2.0.
            if (i > 0)
                km += legKm((TrackPoint) points.get(i - 1), pt);
            alt = pt.altitude;
            if (alt > maxalt)
                maxalt = alt;
            time = pt.time;
            // i is incremented inside the test, so only the first point sets the takeoff values
            // while every point overwrites the landing ones, leaving those of the last.
            if (i++ == 0) {
                setTakeoffAlt(alt);
                firsttime = time;
            }
            setLandingAlt(pt.altitude);
            lasttime = time;

        }

        takeoffTime = TimeUtils.formatTime(new Date(firsttime));
        landingTime = TimeUtils.formatTime(new Date(lasttime));
        // Milliseconds to seconds: a first point at 0 and a last at 5,400,000 gives duration 5400.
        duration = (int) (lasttime - firsttime) / 1000;
        durationText = TimeUtils.formatHoursMinutes(duration);


        // The shown date is the one of the first point.
        date = TimeUtils.formatDate(new Date(firsttime));


        setMaxAlt(maxalt);
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0]; dividing by 1000
     * gives km, so 1500 m becomes 1.5.
     */
    private static double legKm(TrackPoint a, TrackPoint b) {
        float[] metres = new float[1];
        android.location.Location.distanceBetween(a.position.latitude, a.position.longitude, b.position.latitude, b.position.longitude, metres);
        return metres[0] / 1000d;
    }

    /**
     * The note is taken from a nested object's note key; if note is a plain string, getJSONObject
     * throws, the error is logged and note keeps its previous value, as it also does for an empty
     * value.
     */
    public void readNote(JSONObject json) {
        try {
            if (json.has("note")) {
                if (!isEmptyValue(json.getString("note")))
                    note = json.getJSONObject("note").getString("note");
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public void bindView(View view) {
        // At most one decimal place, used for the average speed: 30 km over 5400 s gives 30 / 1.5,
        // shown as "20 km/h".
        NumberFormat fmt = new DecimalFormat("#.#");

        ((TextView) view.findViewById(R.id.pilot)).setText(pilot);
        ((TextView) view.findViewById(R.id.site)).setText(site);
        ((TextView) view.findViewById(R.id.glider)).setText(glider);
        ((TextView) view.findViewById(R.id.date)).setText(date);
        ((TextView) view.findViewById(R.id.score)).setText(km + "km - " + score + " pts");
        ((TextView) view.findViewById(R.id.takeoff)).setText(takeoffTime);
        ((TextView) view.findViewById(R.id.landing)).setText(landingTime);
        ((TextView) view.findViewById(R.id.duration)).setText(durationText);
        ((TextView) view.findViewById(R.id.talt)).setText(takeoffAlt);
        ((TextView) view.findViewById(R.id.lalt)).setText(landingAlt);
        ((TextView) view.findViewById(R.id.maxalt)).setText(maxAlt);
        ((TextView) view.findViewById(R.id.avgspeed)).setText(fmt.format(km / (duration / 3600d)) + " km/h");
        ((TextView) view.findViewById(R.id.maxspeed)).setText(maxSpeed + " km/h");
        ((TextView) view.findViewById(R.id.maxvar)).setText(maxVar);
        ((TextView) view.findViewById(R.id.minvar)).setText(minVar);

        final Flight flight = this;
        // Both the value label and its caption open the pilot profile, and the same holds for the
        // site below.
        View.OnClickListener onPilotClick = clicked -> flight.openPilotProfile(clicked);
        view.findViewById(R.id.pilot).setOnClickListener(onPilotClick);
        view.findViewById(R.id.tvpilot).setOnClickListener(onPilotClick);

        View.OnClickListener onSiteClick = clicked -> flight.openSite(clicked);
        view.findViewById(R.id.site).setOnClickListener(onSiteClick);
        view.findViewById(R.id.tvsite).setOnClickListener(onSiteClick);

        // Each optional row is hidden when its value was never read; computeSummary sets all three
        // altitude strings, so a track-built flight shows them.
        if (glider == null)
            view.findViewById(R.id.row_glider).setVisibility(View.GONE);
        if (maxAlt == null)
            view.findViewById(R.id.row_altmax).setVisibility(View.GONE);
        if (landingAlt == null)
            view.findViewById(R.id.row_altland).setVisibility(View.GONE);
        if (takeoffAlt == null)
            view.findViewById(R.id.row_altto).setVisibility(View.GONE);
        if (pilot == null)
            view.findViewById(R.id.row_pilot).setVisibility(View.GONE);

        if (site == null)
            view.findViewById(R.id.row_site).setVisibility(View.GONE);
        if (maxSpeed == null)
            view.findViewById(R.id.row_maxspeed).setVisibility(View.GONE);
        if (maxVar == null)
            view.findViewById(R.id.row_maxvar).setVisibility(View.GONE);
        if (minVar == null)
            view.findViewById(R.id.row_minvar).setVisibility(View.GONE);

        ImageView typeView = (ImageView) view.findViewById(R.id.type);
        if (type == 2)
            typeView.setImageResource(R.drawable.type2);
        if (type == 3)
            typeView.setImageResource(R.drawable.type3);

        // The hike row starts hidden and is shown only for type 0 or when stats exist; stats are
        // applied last, so their text replaces the type 0 text.
        view.findViewById(R.id.row_hike).setVisibility(View.GONE);
        if (type == 0) {
            String altTxt = "";
            view.findViewById(R.id.row_score).setVisibility(View.GONE);
            view.findViewById(R.id.row_hike).setVisibility(View.VISIBLE);

            // The altitude part is added only when the flight JSON carries alt, giving for example
            // "12.5km • 800m • " followed by the duration text.
            if (flightJson.has("alt")) {
                try {
                    altTxt = flightJson.getInt("alt") + "m • ";
                } catch (Exception e) {
                    logException(e);
                }
            }
            ((TextView) view.findViewById(R.id.hikescore)).setText(km + "km • " + altTxt + durationText);
        }

        if (type == -1)
            view.findViewById(R.id.row_score).setVisibility(View.GONE);

        if (stats != null) {
            view.findViewById(R.id.row_hike).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.hikescore)).setText(stats.distanceKm + "km • " + stats.altitude + "m • " + stats.durationText);
        }
    }

    /**
     * Altitudes are stored as text with an m suffix: 1200 becomes "1200m".
     */
    public void setLandingAlt(int alt) {
        landingAlt = alt + "m";
    }

    public void setMaxAlt(int alt) {
        maxAlt = alt + "m";
    }

    public void setTakeoffAlt(int alt) {
        takeoffAlt = alt + "m";
    }

    /**
     * Keeps the duration preformatted, since bindView only shows text.
     */
    private class FlightStats {
        public double distanceKm = 0;
        public int altitude = 0;
        public String durationText = "";

        public FlightStats(int duration, double distance, int altitude) {
            this.durationText = TimeUtils.formatHoursMinutes(duration);
            this.distanceKm = distance;
            this.altitude = altitude;
        }
    }
}
