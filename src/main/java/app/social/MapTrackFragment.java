/*
 * Shows a map of flying sites, landing spots, wind stations and live tracks, and lets the user
 * start or stop GPS track recording. Each time the camera stops, drawSitesInBounds removes markers
 * that left the view and starts a SitesLoadTask. That task queries the sites database in the
 * background, filters each row against the user's preferences and hands marker options back to the
 * main thread, where the markers are added. Wind stations and live tracks come from HTTP requests
 * on the shared Volley queue and are drawn when their JSON responses are parsed. Maps keyed by
 * marker id tie each marker to its site, station or track, so taps can open details. resetMap, run
 * from onResume once the map exists, clears the map and the site bookkeeping and then redraws
 * everything through refreshAll.
 */
package app.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.AreaFlightsActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.MapSettingsActivity;
import com.rentatec.xcglobesites.activity.SiteActivity;
import com.rentatec.xcglobesites.activity.WebViewActivity;
import com.rentatec.xcglobesites.util.maps.TrackingService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.model.MarkerInfo;
import app.model.Site;
import app.model.Track;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.chat.FlySafeHelper;
import app.chat.PermissionHelper;
import app.chat.SiteDatabase;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import app.map.MapLayerManager;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class MapTrackFragment extends Fragment
        implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnCameraMoveListener {
    /**
     * Null until onMapReady(GoogleMap) runs; resetMap checks for this.
     */
    private GoogleMap                     googleMap;

    /**
     * Keyed by marker.getId(). A non-landing site is in sitesByXcgId, markerSites and drawnMarkers
     * together; drawSitesInBounds and resetMap remove it from all of them.
     */
    private HashMap                 markerSites;
    /**
     * Marker id to landing Site, for landing markers only; drawSitesInBounds empties it of every
     * landing on each pass.
     */
    private HashMap                 landingSites;
    /**
     * Keyed by site.xcgId.
     */
    private Map                     sitesByXcgId;
    /**
     * Every site and landing marker added by onProgressUpdate, so the next drawSitesInBounds can
     * find the ones to remove.
     */
    private ArrayList               drawnMarkers;
    /**
     * Keyed by marker.getId(), the same key that onSiteMarkerClick looks up.
     */
    private HashMap                 liveTracks;
    /**
     * Marker id to the MarkerInfo parsed for that wind station; onSiteInfoClick and
     * onSiteMarkerClick look stations up here.
     */
    private HashMap                 windStations;
    private HashMap                 visitedSites;
    private HashMap                 pendingMarkers;
    /**
     * User id read in onCreateView; onResume only fetches visited and favourite sites when it is
     * non-empty.
     */
    private String                  sessionKey;
    /**
     * The application-wide queue; requests tagged with this fragment are cancelled in onDestroy.
     */
    private RequestQueue            requestQueue;
    /**
     * The drawing pass currently running, if any; drawSitesInBounds cancels it before starting the
     * next, so one pass at a time adds markers.
     */
    private AsyncTask               drawTask;
    private SiteDatabase            sitesDatabase;
    private Polyline                     trackCircle;
    private View                    rootView;
    private MapScaleView            scaleView;

    /**
     * Asks the platform location service whether its GPS provider is on; toggleRecording uses this
     * to choose between the start dialog and the dialog that offers location settings.
     */
    private boolean isGpsEnabled() {
        return ((LocationManager) getContext().getSystemService("location")).isProviderEnabled("gps");
    }

    /**
     * The airspace layer is added only when its preference is set (default off), and the rain
     * radar unless its preference is cleared (default on). Called from refreshAll, so both layers
     * come back after resetMap has cleared the map.
     */
    private void showOverlays() {
        if (FlySafeHelper.getPrefBoolOrFalse(getContext(), "showairspace")) {
            MapLayerManager.addAipLayer(getContext(), googleMap);
        }

        if (FlySafeHelper.getPrefBool(getContext(), "showrain", true)) {
            MapLayerManager.addRadarLayer(getContext(), googleMap);
        }
    }

    /**
     * With the live-track preference on (default true), first redraws every stored track as a new
     * marker, then asks the server for fresh data, which parseLiveTracks uses to replace these
     * markers. The redraw matters after resetMap, because googleMap.clear() removed the old
     * markers but liveTracks still holds the tracks. The map is cloned before clearing because
     * addLiveTrackMarker puts each track back into liveTracks under its new marker id.
     */
    private void refreshLiveTracks() {
        if (FlySafeHelper.getPrefBool(getContext(), "showlivetrack", true)) {
            HashMap previousTracks = (HashMap) liveTracks.clone();
            liveTracks.clear();
            for (Object o: previousTracks.values()) {
                Track track = (Track) o;
                addLiveTrackMarker(track);
            }

            StringRequest liveTrack = new StringRequest(Request.Method.GET,
                    "https://backend.example/mobile/livetrack",
            response -> parseLiveTracks(response),
                    error -> logVolleyError(error));
            // Tagged with this fragment so onDestroy can cancel it; a failed request is only
            // logged and leaves the redrawn markers on the map.
            liveTrack.setTag(this);
            requestQueue.add(liveTrack);
        }
    }

    private void onTrackUpdated() {

    }

    /**
     * Creates one marker at the track's last position and registers it in liveTracks under the new
     * marker id. The marker is also kept on the track so parseLiveTracks can remove it later. A
     * z-index of 400 draws live tracks above wind stations (300), sites (200) and track paths
     * (100).
     */
    private void addLiveTrackMarker(Track track) {
        final MarkerOptions options = new MarkerOptions().position(track.lastPosition);
        // tracks without an update for more than two hours get the inactive icon
        options.icon(BitmapDescriptorFactory.fromResource(track.elapsedSeconds() > 7200 ? R.drawable.livetrack_inac : R.drawable.livetrack));
        // startTime holds seconds, and the 1000L factor turns it into milliseconds as a long. The
        // snippet shows the start in device-local day.month hours:minutes, then count in metres
        // and speed in km/h.
        Date date = new Date(track.startTime * 1000L);
        DateFormat format = new SimpleDateFormat("dd.MM HH:mm");
        String text = format.format(date);
        Marker marker = googleMap.addMarker(options);
        marker.setZIndex(400.0F);
        marker.setTitle(track.name);
        marker.setSnippet(text + ", " + track.count + "m, " + track.speed + " km/h");
        track.marker = marker;
        liveTracks.put(marker.getId(), track);
    }

    /**
     * Runs from onMapReady, onCameraIdle and refreshAll. It cancels the running pass, whose
     * pending progress updates are then dropped because onProgressUpdate checks isCancelled(). It
     * removes site markers that left the view, together with every landing marker, and forgets
     * those sites in sitesByXcgId and markerSites. Sites still in view stay in sitesByXcgId, so
     * the new task skips them and they are not drawn twice.
     */
    private void drawSitesInBounds() {
        LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        FlySafeHelper.logMessage("drawing points in bounds for zoom " + String.valueOf(googleMap.getCameraPosition().zoom));

        if (drawTask != null) {
            FlySafeHelper.logMessage("drawing stopped");
            drawTask.cancel(true);
        }

        // Markers are collected first and removed in a second loop, because removing from
        // drawnMarkers while iterating over it would throw ConcurrentModificationException.
        ArrayList remove = new ArrayList();
        for (Object o: drawnMarkers) {
            Marker marker = (Marker) o;
            // Landings are published by every SitesLoadTask, so all of them go, not only those out of view.
            if (!visibleBounds.contains(marker.getPosition()) || landingSites.containsKey(marker.getId())) {
                remove.add(marker);
            }
        }

        if (remove.size() > 0) {
            FlySafeHelper.logMessage("cleaning drawn; " + remove.size() + "/" + sitesByXcgId.size());
        }

        for (Object o: remove) {
            Marker marker = (Marker) o;
            marker.remove();

            // Only site markers are in markerSites; dropping the site from sitesByXcgId lets a
            // later pass draw it again when it scrolls back into view.
            if (markerSites.containsKey(marker.getId())) {
                Site site = (Site) markerSites.get(marker.getId());
                sitesByXcgId.remove(site.xcgId);
                markerSites.remove(marker.getId());
            }

            if (landingSites.containsKey(marker.getId())) {
                landingSites.remove(marker.getId());
            }

            drawnMarkers.remove(marker);
        }

        // The bounds and zoom are read here on the main thread and passed as task parameters:
        // objects[0] is the LatLngBounds and objects[1] is the zoom, boxed as a Float.
        drawTask = new SitesLoadTask().execute(visibleBounds, googleMap.getCameraPosition().zoom);
    }

    /**
     * One drawing pass. doInBackground runs up to two queries for the given bounds and zoom,
     * builds a Site for each row that is not already drawn, filters it and publishes
     * (MarkerOptions, Site) pairs. onProgressUpdate adds each marker on the main thread and
     * records it in the fragment's maps. The cursor field holds whichever query is open, so
     * closeCursor can release it when the pass ends or is cancelled.
     */
    public class SitesLoadTask extends AsyncTask<Object, Object, Void> {
        /**
         * Counts markers actually added in onProgressUpdate; it is logged when the cursor is
         * closed.
         */
        int drawnCount = 0;
        private Cursor cursor;

        /**
         * Runs on the background thread. It picks the icon and applies the preference filters in
         * order, and any failed filter returns without publishing. A filtered-out site never
         * reaches sitesByXcgId, so each later pass checks it again. Icon precedence: favourite
         * over visited over small (below the popular threshold) over dot.
         */
        private void addSiteMarker(Site site) {
            int icon = R.drawable.dot;

            final MarkerOptions options = new MarkerOptions().position(site.toLatLng());
            // With the default of 50, a site with 49 flights gets the small icon.
            if (site.flights < FlySafeHelper.getPrefInt(getContext(), "popular", 50)) {
                icon = R.drawable.small;
            }

            // minflights defaults to 1, so by default sites with zero flights are never drawn.
            if (site.flights < FlySafeHelper.getPrefInt(getContext(), "minflights", 1)) {
                return;
            }

            if (FlySafeHelper.isVisitedSite(getContext(), site.xcgId)) {
                site.visited = true;
                icon = R.drawable.visited;
            }

            // Checked after visited, so a site that is both visited and a favourite gets the
            // favourite icon.
            if (FlySafeHelper.isFavoriteSite(getContext(), site.xcgId)) {
                site.favorite = true;
                icon = R.drawable.fav;
            }

            // showvisited keeps only visited sites and hidevisited drops them; with both set,
            // every site is dropped.
            if (FlySafeHelper.getPrefBool(getContext(), "showvisited", false)
                    && !site.visited) {
                return;
            }

            if (FlySafeHelper.getPrefBool(getContext(), "hidevisited", false)
                    && site.visited) {
                return;
            }

            // A value of 0 turns the altitude filter off.
            int minaltFilter = FlySafeHelper.getPrefInt(getContext(), "minalt", 0);
            int maxaltFilter = FlySafeHelper.getPrefInt(getContext(), "maxalt", 0);
            // avg defaults to 1.5, so by default a site with an average of 1.2 is hidden; a value
            // of 0 or below turns this filter off.
            float avgFilter = FlySafeHelper.getPrefFloat(getContext(), "avg", 1.5f);

            // Example: with minalt 1000 and maxalt 2000, sites at 800 m and 2300 m are dropped and
            // one at 1500 m is kept.
            if (minaltFilter > 0 && site.altitude < minaltFilter) {
                return;
            }

            if (maxaltFilter > 0 && site.altitude > maxaltFilter) {
                return;
            }

            if (avgFilter > 0 && site.average < avgFilter) {
                return;
            }

            // the site must suit at least one of the wind directions enabled in the settings
            if (!FlySafeHelper.getPrefBool(getContext(), "nowind", true)) {
                boolean match = false;

                if (FlySafeHelper.getPrefBool(getContext(), "n", true) && site.windN) {
                    match = true;
                }

                if (FlySafeHelper.getPrefBool(getContext(), "e", true) && site.windE) {
                    match = true;
                }

                if (FlySafeHelper.getPrefBool(getContext(), "w", true) && site.windW) {
                    match = true;
                }

                if (FlySafeHelper.getPrefBool(getContext(), "s", true) && site.windS) {
                    match = true;
                }

                if (FlySafeHelper.getPrefBool(getContext(), "ne", true) && site.windNE) {
                    match = true;
                }

                if (FlySafeHelper.getPrefBool(getContext(), "nw", true) && site.windNW) {
                    match = true;
                }

                if (FlySafeHelper.getPrefBool(getContext(), "se", true) && site.windSE) {
                    match = true;
                }

                if (FlySafeHelper.getPrefBool(getContext(), "sw", true) && site.windSW) {
                    match = true;
                }

                if (!match) {
                    return;
                }
            }

            options.icon(BitmapDescriptorFactory.fromResource(icon));
            // Only the options and the site cross to the main thread; the marker itself is created
            // in onProgressUpdate.
            publishProgress(options, site);
        }

        /**
         * Shared by the completion and cancellation paths. The cursor field may already have been
         * closed by doInBackground, or may be null if the first query threw.
         */
        protected void closeCursor() {
            if (drawnCount > 0)
                FlySafeHelper.logMessage("drawn " + drawnCount);
            if (cursor != null)
                cursor.close();
        }

        @Override
        protected void onPostExecute(Void unused) {
            closeCursor();
        }

        /**
         * Cancellation also ends in closeCursor. This is needed because doInBackground returns
         * early on cancel without closing its cursor.
         */
        @Override
        protected void onCancelled() {
            closeCursor();
        }

        @Override
        protected void onCancelled(Void unused) {
            closeCursor();
        }

        @Override
        protected Void doInBackground(Object... objects) {
            LatLngBounds bounds = (LatLngBounds) objects[0];
            Float zoom = (Float) objects[1];

            try {
                cursor = sitesDatabase.queryNonFailedSites(bounds, zoom);
                FlySafeHelper.logMessage("drawing started " + zoom + " " + cursor.getCount());
                FlySafeHelper.logMessage("drawing bounds " + bounds.toString());
            } catch (Exception e) {
                FlySafeHelper.logException(e);
                return null;
            }

            // isCancelled() is checked on every row, so a pass replaced by drawSitesInBounds stops
            // soon after drawTask.cancel(true).
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                if (isCancelled()) {
                    return null;
                } else {
                    String xcgId = cursor.getString(cursor.getColumnIndex("xcg_id"));
                    // A non-null result means the site is already drawn and still in view, so the
                    // row is skipped.
                    Site site = (Site) sitesByXcgId.get(xcgId);
                    if (site == null) {
                        site = new Site();
                        // The name becomes the marker title, or "?" when empty.
                        site.name = cursor.getString(cursor.getColumnIndex("name"));
                        site.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
                        site.longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
                        site.flights = cursor.getInt(cursor.getColumnIndex("flights"));
                        site.xcgId = xcgId;
                        // alt and avg are read in their own try block. If they fail, the site
                        // keeps the altitude and average that Site starts with and is still passed
                        // to the filters.
                        try {
                            site.altitude = cursor.getInt(cursor.getColumnIndex("alt"));
                            site.average = cursor.getDouble(cursor.getColumnIndex("avg"));
                        } catch (Exception e) {

                        }

                        // A null wind column becomes "", which splits into [""] and sets no flag.
                        // Matching is exact and case-sensitive with no trimming: "N,SW" sets
                        // windN and windSW, but "N, SW" sets only windN.
                        String wind = cursor.getString(cursor.getColumnIndex("wind"));
                        wind = wind == null ? "" : wind;
                        String[] windParts = wind.split(",");

                        site.wind = wind;

                        for (String k : windParts) {
                            if (k.equals("N")) site.windN = true;
                            if (k.equals("E")) site.windE = true;
                            if (k.equals("W")) site.windW = true;
                            if (k.equals("S")) site.windS = true;
                            if (k.equals("NE")) site.windNE = true;
                            if (k.equals("NW")) site.windNW = true;
                            if (k.equals("SE")) site.windSE = true;
                            if (k.equals("SW")) site.windSW = true;
                        }

                        addSiteMarker(site);
                    }
                }
            }

            // The site cursor is closed before the field is reused for the landing query.
            cursor.close();

            // Landings pass no filters and are not checked against sitesByXcgId. That works
            // because drawSitesInBounds removed every landing marker before this pass started.
            if (FlySafeHelper.getPrefBool(getContext(), "showlandings", true)) {
                cursor = sitesDatabase.queryLaunchSites(bounds, zoom);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    if (isCancelled()) {
                        return null;
                    } else {
                        final Site site = new Site();
                        site.xcgId = cursor.getString(cursor.getColumnIndex("xcg_id"));
                        site.name = cursor.getString(cursor.getColumnIndex("name"));
                        site.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
                        site.longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
                        site.flights = cursor.getInt(cursor.getColumnIndex("flights"));
                        // A landing goes to the landingSites branch in onProgressUpdate.
                        site.landing = true;

                        final MarkerOptions options = new MarkerOptions().position(site.toLatLng());
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.landing));
                        publishProgress(options, site);
                    }
                }

                cursor.close();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            try {
                if (isCancelled()) {
                    // do nothing
                } else {
                    MarkerOptions options = (MarkerOptions) progress[0];
                    final Site site = (Site) progress[1];
                    drawnCount++;
                    final Marker marker = googleMap.addMarker(options);
                    marker.setZIndex(200.0F);
                    marker.setTitle(site.name.isEmpty() ? "?" : site.name);
                    site.marker = marker;

                    String snippet = "";
                    if (!site.landing) {
                        sitesByXcgId.put(site.xcgId, site);
                        markerSites.put(marker.getId(), site);
                        // Example: 120 flights, altitude 1500 and wind "N,SW" give the flights
                        // count followed by », then an altitude line "…: 1500m" and a wind line
                        // "…: N,SW", using localized labels. An altitude of 0 or less and an empty
                        // wind value leave out their lines.
                        String altitude = site.altitude > 0 ? "\n" + getResources().getString(R.string.altitude) + ": " + site.altitude + "m" : "";
                        String windText = FlySafeHelper.isEmptyValue(site.wind) ? "" : "\n" + getResources().getString(R.string.wind) + ": " + site.wind;
                        snippet = site.flights + " " + getResources().getString(R.string.flights) + " \u00bb" + altitude + windText;
                    } else {
                        landingSites.put(marker.getId(), site);
                        snippet = site.flights + " " + getResources().getString(R.string.landedhere);
                    }

                    marker.setSnippet(snippet);
                    drawnMarkers.add(marker);
                }
            } catch (Exception e) {
                FlySafeHelper.logException(e);
            }
        }
    }

    /**
     * Draws a red polyline 5 px wide through the track's points at z-index 100, below every
     * marker. It is stored on the track so onSiteMarkerClick can remove it on the next tap. A
     * track with null points draws nothing.
     */
    private void drawLiveTrackPath(Track track) {
        if (track.points != null) {
            PolylineOptions path = new PolylineOptions().width(5.0F).color(Color.RED);
            for (Object o: track.points) {
                LatLng latLng = (LatLng) o;
                path.add(latLng);
            }

            Polyline polyline = googleMap.addPolyline(path);
            polyline.setZIndex(100.0F);
            track.polyline = polyline;
        }
    }

    /**
     * With the wind preference on (default true), requests the station list for the current user
     * id and draws it in parseWindStations. Tagged so onDestroy can cancel it.
     */
    private void refreshWind() {
        if (FlySafeHelper.getPrefBool(getContext(), "showwind", true)) {
            StringRequest wind = new StringRequest(Request.Method.GET,
                    "https://backend.example/api/weather/" + FlySafeHelper.getUserId(getActivity()),
                    response -> parseWindStations(response),
                    error -> logWindError(error));
            wind.setTag(this);
            requestQueue.add(wind);
        }
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap, because station icons
     * are drawable resources and BitmapDescriptorFactory.fromBitmap needs a bitmap. A drawable
     * without a positive intrinsic size makes createBitmap throw, and the caller's catch logs it.
     */
    private BitmapDescriptor drawableToDescriptor(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private boolean isRecording() {
        // Recording is taken to mean that a TrackingService instance exists;
        // onStopRecordingClicked ends it with stopSelf().
        return TrackingService.getInstance() != null;
    }

    /**
     * Rebuilds liveTracks from the server's JSON array and adds one marker per track that parses.
     */
    private void parseLiveTracks(String response) {
        // Old markers get remove() before the map is cleared. After a parse failure liveTracks stays
        // empty.
        Iterator iterator = liveTracks.values().iterator();
        while (iterator.hasNext()) {
            Track track = (Track) iterator.next();
            track.marker.remove();
        }

        liveTracks.clear();
        try {
            JSONArray items = new JSONArray(response);
            for (int i = 0; i < items.length(); i++) {
                try {
                    // Each track is parsed in its own try block, so a malformed entry is logged
                    // and skipped while the others are still drawn.
                    JSONObject station = items.getJSONObject(i);
                    Track track = new Track(station.getString("pname"));
                    track.interval = station.getInt("uid");
                    // tsec is in seconds; addLiveTrackMarker multiplies it by 1000 for the snippet
                    // time.
                    track.startTime = station.getInt("tsec");
                    track.lastPosition = new LatLng(station.getDouble("lat"), station.getDouble("lng"));
                    track.count = station.getInt("alt");
                    track.speed = station.getInt("speed");
                    track.points = new ArrayList();
                    JSONArray points = station.getJSONArray("points");
                    // every fourth value starts a new point; only its first two values are used
                    for (int p = 0; p < points.length(); p+=4) {
                        double lat = points.getDouble(p);
                        double lng = points.getDouble(p + 1);
                        track.points.add(new LatLng(lat, lng));
                    }

                    addLiveTrackMarker(track);
                } catch (Exception e) {
                    FlySafeHelper.logException(e);
                }
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    private static void logVolleyError(VolleyError e) {
        FlySafeHelper.logException(e.fillInStackTrace());
    }

    /**
     * Clears windStations and adds a marker for each station in the response. There is a single
     * try block around the loop, so the first malformed station ends parsing. Stations drawn
     * before it stay on the map and in windStations.
     */
    private void parseWindStations(String response) {
        windStations.clear();
        try {
            JSONArray items = new JSONArray(response);
            for (int i = 0; i < items.length(); i++) {
                JSONObject station = items.getJSONObject(i);
                MarkerInfo record = new MarkerInfo();
                double lat = station.getDouble("lat");
                double lng = station.getDouble("lon");
                record.position = new LatLng(lat, lng);
                record.severity = station.getInt("severity");
                record.direction = station.getString("d").toLowerCase();
                record.time = station.getString("time");
                record.wind = station.getDouble("avg");
                record.gust = station.getDouble("gust");
                record.title = station.getString("name");
                // onSiteInfoClick and onSiteMarkerClick put the id into the station URLs.
                record.id = station.getString("id");

                // icon resource is named after the wind direction followed by the severity
                int resource = getActivity().getResources().getIdentifier(record.direction + record.severity, "drawable", getContext().getPackageName());
                Drawable drawable = ContextCompat.getDrawable(getActivity(), resource);
                final MarkerOptions options = new MarkerOptions().position(record.position);
                options.icon(drawableToDescriptor(drawable));
                Marker marker = googleMap.addMarker(options);
                marker.setZIndex(300.0F);
                marker.setTitle(record.title);
                marker.setSnippet(
                        getResources().getString(R.string.direction) + ": " + record.direction.toUpperCase() + "\n" +
                        getResources().getString(R.string.wind) + ": " + record.wind + " m/s\n" +
                        getResources().getString(R.string.gust) + ": " + record.gust + " m/s\n" +
                        getResources().getString(R.string.time) + ": " + record.time);
                // The snippet upper-cases the direction again, so "nw" is shown as "NW".
                windStations.put(marker.getId(), record);
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    private static void logWindError(VolleyError error) {
        FlySafeHelper.logException(error.fillInStackTrace());
    }

    private void onRecordClicked(View view) {
        // The on-screen record button and the record menu item both lead to toggleRecording.
        toggleRecording();
    }

    private void onUploadWeatherOk(DialogInterface dialogInterface, int which) {
        // The cast assumes the host activity is MainActivity; any failure is only logged.
        try {
            ((MainActivity) getActivity()).navigateTo(UploadFragment.class);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    private static void onUploadWeatherCancel(DialogInterface dialogInterface, int which) {

    }

    /**
     * Info-window tap handler. A site opens SiteActivity with its xcg id. A wind station sends a
     * detail request with null listeners, so its response is ignored, and opens the station page
     * in WebViewActivity. Landings and live tracks have no action.
     */
    private void onSiteInfoClick(Marker marker) {
        try {
            if (markerSites.get(marker.getId()) != null) {
                openSite(((Site) markerSites.get(marker.getId())).xcgId);
            }

            if (windStations.get(marker.getId()) != null) {
                JsonArrayRequest detailRequest = new JsonArrayRequest
                        (Request.Method.GET, "https://backend.example/api/ws/detail/" + ((MarkerInfo) windStations.get(marker.getId())).id + "/" + FlySafeHelper.getUserId(getActivity()), new JSONArray(), null, null);
                requestQueue.add(detailRequest);

                openWebView("https://windstation.example/code/avp/index.php?sid=" + ((MarkerInfo) windStations.get(marker.getId())).id);
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    private boolean onSiteMarkerClick(Marker marker) {
        // Every tap first calls remove() on each stored track path, then draws the path of the tapped
        // live track.
        Iterator iterator = liveTracks.entrySet().iterator();
        while (iterator.hasNext()) {
            Polyline polyline = ((Track) ((Map.Entry) iterator.next()).getValue()).polyline;
            if (polyline != null) {
                polyline.remove();
            }
        }

        if (windStations.containsKey(marker.getId())) {
            // Built with null listeners and no tag, so the response is ignored and onDestroy does
            // not cancel it.
            JsonArrayRequest shortRequest = new JsonArrayRequest
                    (Request.Method.GET, "https://backend.example/api/ws/short/" + ((MarkerInfo) windStations.get(marker.getId())).id + "/" + FlySafeHelper.getUserId(getActivity()),
                            new JSONArray(), null, null);
            requestQueue.add(shortRequest);
        }

        if (liveTracks.containsKey(marker.getId())) {
            drawLiveTrackPath((Track) liveTracks.get(marker.getId()));
        }

        // Returning false lets the map run its default marker-click behaviour, centring on the
        // marker and opening its info window.
        return false;
    }

    /**
     * Polygon-tap handler. It expects the polygon's tag to be a JSONObject with maxAllowedAlt and
     * name; for example, 2500 and "CTR" show the toast "2500m (CTR)". A polygon without such a tag
     * throws, and the exception is only logged.
     */
    private void showMaxAltitude(Polygon overlay) {
        try {
            JSONObject tag = (JSONObject) overlay.getTag();
            String message = tag.getInt("maxAllowedAlt") + "m (" + tag.getString("name") + ")";
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    private void openLocationSettings(DialogInterface dialogInterface, int which) {
        // Opens the system location-source settings screen by its action string.
        startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    private static void onGpsDialogCancel(DialogInterface dialogInterface, int which) {

    }

    private void startRecordingFromDialog(CheckBox livetrackCheckbox, CheckBox igcCheckbox, SeekBar gpsintSeekBar, SeekBar ltintSeekBar, RadioButton friendsRadio, Dialog dialog, View view) {
        // Sharing is public unless the friends radio is checked; the dialog closes once recording
        // has started.
        startRecording(livetrackCheckbox.isChecked(), igcCheckbox.isChecked(), gpsintSeekBar.getProgress(), ltintSeekBar.getProgress(), !friendsRadio.isChecked());
        dialog.dismiss();
    }

    private void onLiveTrackCheckChanged(CompoundButton buttonView, boolean isChecked) {
        // Saved on every toggle so the next start dialog opens with the same choice.
        FlySafeHelper.savePrefBool(getActivity(), "record_livetrack", isChecked);
    }

    private void onIgcCheckChanged(CompoundButton buttonView, boolean isChecked) {
        FlySafeHelper.savePrefBool(getActivity(), "record_igc", isChecked);
    }

    private static void onRecordDialogCancel(DialogInterface dialogInterface, int which) {

    }

    /**
     * This listener and onFriendsChanged write the same preference, one of them negated, so
     * whichever radio fires leaves it consistent.
     */
    private void onPublicChanged(CompoundButton compoundButton, boolean isPublic) {
        FlySafeHelper.savePrefBool(getContext(), "lt_privacy_friends", !isPublic);
    }

    private void onFriendsChanged(CompoundButton compoundButton, boolean isFriends) {
        FlySafeHelper.savePrefBool(getContext(), "lt_privacy_friends", isFriends);
    }

    private void onStopRecordingClicked(TrackingService instance, Dialog dialog, View view) {
        // Undoes the keep-screen-on flag set by startRecording, stops the service and returns the
        // button to its idle state.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance.stopSelf();
        dialog.dismiss();
        setRecordButtonState(false);
    }

    /**
     * Asks for location permission, but that request is asynchronous, so the check below sees only
     * a grant already given; 0 is the platform's PERMISSION_GRANTED. It returns the passive
     * provider's cached fix, which can also be null when nothing is cached.
     */
    private Location lastKnownLocation() {
        PermissionHelper.requestLocationPermissions(getActivity());
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
            LocationManager manager = (LocationManager) getContext().getSystemService("location");
            return manager.getLastKnownLocation("passive");
        }

        return null;
    }

    private void refreshAll() {
        // Wind and live tracks are requested here and drawn when their responses arrive; sites and
        // overlays are drawn right away.
        refreshWind();
        drawSitesInBounds();
        showOverlays();
        refreshLiveTracks();
        onTrackUpdated();
    }

    private void openWebView(String url) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        getActivity().startActivity(intent);
    }

    /**
     * Does nothing before onMapReady. googleMap.clear() removes every marker, polyline and
     * overlay, so the startup layers are applied again and refreshAll redraws sites, wind,
     * overlays and live tracks. liveTracks is kept on purpose so refreshLiveTracks can redraw
     * those tracks at once.
     */
    private void resetMap() {
        if (googleMap != null) {
            sitesByXcgId.clear();
            drawnMarkers.clear();
            markerSites.clear();
            landingSites.clear();
            googleMap.clear();
            visitedSites.clear();
            MapLayerManager.getInstance(getContext()).applyStartupLayers(googleMap);
            trackCircle = null;
            refreshAll();
        }
    }

    /**
     * Reads the camera position that onCameraIdle saves. Any zero value counts as unset and leaves
     * the map's default camera, which also applies to a centre exactly on the equator or the prime
     * meridian. Coordinates are stored as floats, so they come back with about seven significant
     * digits.
     */
    private void restoreCameraPosition() {
        float zoom = FlySafeHelper.getPrefFloat(getActivity(), "mapViewZoom", 0.0f);
        double lat = FlySafeHelper.getPrefFloat(getActivity(), "mapViewLat", 0.0f);
        double lon = FlySafeHelper.getPrefFloat(getActivity(), "mapViewLon", 0.0f);
        if (zoom != 0.0f && lon != 0.0d && lat != 0.0d) {
            moveCamera(new LatLng(lat, lon), zoom, 0.0f, false);
        }
    }

    private void updateRecordButton() {
        setRecordButtonState(isRecording());
    }

    /**
     * Called from onCreateView, toggleRecording, startRecording and onStopRecordingClicked. The
     * colour and the stop/record label both follow the recording flag.
     */
    private void setRecordButtonState(boolean recording) {
        Button button = (Button) rootView.findViewById(R.id.gpsrecord);
        button.setBackgroundColor(Color.parseColor(recording ? "#E91E63" : "#4CAF50"));
        button.setText(getString(recording ? R.string.stoprecording : R.string.recordgpstrack));
    }

    private void showGpsDisabledDialog() {
        // Positive opens location settings; negative closes the dialog with no other action.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
        dlgAlert.setTitle("GPS is disabled");
        dlgAlert.setMessage("Would you like to open settings?");
        dlgAlert.setPositiveButton(android.R.string.yes, (dialog, which) -> MapTrackFragment.this.openLocationSettings(dialog, which));
        dlgAlert.setNegativeButton(android.R.string.no, (dialog, which) -> onGpsDialogCancel(dialog, which));
        dlgAlert.show();
    }

    private void toggleMapMode() {
        // The map-type choice is left to MapLayerManager's dialog.
        MapLayerManager.getInstance(getActivity()).showMapTypeDialog(getActivity(), googleMap);
    }

    private void toggleRecording() {
        // The button is refreshed first, so it matches the service state even if recording started
        // or stopped elsewhere.
        updateRecordButton();
        PermissionHelper.requestStoragePermissions(getActivity());
        if (!isRecording()) {
            if (isGpsEnabled()) {
                showStartRecordingDialog();
            } else {
                showGpsDisabledDialog();
            }
        } else {
            showStopRecordingDialog(TrackingService.getInstance());
        }
    }

    private void openSite(String siteId) {
        // SiteActivity receives the site's xcg id as the "sid" extra.
        Intent intent = new Intent(getActivity(), SiteActivity.class);
        intent.putExtra("sid", siteId);
        startActivity(intent);
    }

    /**
     * Builds the start dialog from saved preferences. Every checkbox, seek bar and radio change is
     * saved at once, so the choices persist even if the dialog is cancelled. Recording starts only
     * from the dialog's own start button, and values are read at that moment.
     */
    private void showStartRecordingDialog() {
        View recorderDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.gpsrecord, null);
        CheckBox livetrackCheckbox = (CheckBox) recorderDialogView.findViewById(R.id.livetrack);
        livetrackCheckbox.setChecked(FlySafeHelper.getPrefBool(getActivity(), "record_livetrack", true));
        livetrackCheckbox.setOnCheckedChangeListener((buttonView, isChecked)
                -> onLiveTrackCheckChanged(buttonView, isChecked)
        );

        CheckBox igcCheckbox = (CheckBox) recorderDialogView.findViewById(R.id.igc);
        igcCheckbox.setChecked(FlySafeHelper.getPrefBool(getActivity(), "record_igc", true));
        igcCheckbox.setOnCheckedChangeListener((buttonView, isChecked)
                -> onIgcCheckChanged(buttonView, isChecked)
        );

        final TextView ltintInfo = (TextView) recorderDialogView.findViewById(R.id.ltint);

        final SeekBar ltintSeekBar = (SeekBar) recorderDialogView.findViewById(R.id.ltinterval);
        ltintSeekBar.setProgress(FlySafeHelper.getPrefInt(getActivity(), "record_ltinterval", 0));
        ltintSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                FlySafeHelper.savePrefInt(getActivity(), "record_ltinterval", progress);
                // Progress p maps to a live-track interval of (p + 1) * 10 s, so 0 shows 10 s and
                // 5 shows 60 s.
                ltintInfo.setText(getString(R.string.ltinterval) + " (" + String.valueOf((progress + 1) * 10) + " s)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        ltintInfo.setText(getString(R.string.ltinterval) + " (" + String.valueOf((ltintSeekBar.getProgress() + 1) * 10) + " s)");

        final TextView gptintInfo = (TextView) recorderDialogView.findViewById(R.id.gpsint);
        final SeekBar gpsintSeekBar = (SeekBar) recorderDialogView.findViewById(R.id.gpsinterval);
        gpsintSeekBar.setProgress(FlySafeHelper.getPrefInt(getActivity(), "record_gpsinterval", 0));

        gpsintSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                FlySafeHelper.savePrefInt(getActivity(), "record_gpsinterval", progress);
                // The GPS interval is p + 1 seconds, so progress 0 shows 1 s.
                gptintInfo.setText(getString(R.string.gpsinterval) + " (" + String.valueOf(progress + 1) + " s)");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        gptintInfo.setText(getString(R.string.gpsinterval) + " (" + String.valueOf(gpsintSeekBar.getProgress() + 1) + " s)");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.recordgpstrack);
        builder.setView(recorderDialogView);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onRecordDialogCancel(dialog, which));

        // show() returns the dialog, which is kept so the start button's handler can dismiss it.
        Dialog startRecorderDialog = builder.show();

        RadioButton friendsRadio = (RadioButton) recorderDialogView.findViewById(R.id.friends);
        RadioButton publicRadio = (RadioButton) recorderDialogView.findViewById(R.id.pub);

        // Both radios read the same preference, one negated, so exactly one of them starts
        // checked.
        friendsRadio.setChecked(FlySafeHelper.getPrefBool(getContext(), "lt_privacy_friends", false));
        publicRadio.setChecked(!FlySafeHelper.getPrefBool(getContext(), "lt_privacy_friends", false));

        publicRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onPublicChanged(buttonView, isChecked));
        friendsRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onFriendsChanged(buttonView, isChecked));
        recorderDialogView.findViewById(R.id.startrecording).setOnClickListener(view -> startRecordingFromDialog(livetrackCheckbox, igcCheckbox, gpsintSeekBar, ltintSeekBar, friendsRadio, startRecorderDialog, view));
    }

    /**
     * The service instance is captured when the dialog opens, and that instance is the one
     * stopped.
     */
    private void showStopRecordingDialog(TrackingService service) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.gpsstoprecord, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.recordgpstrack);
        builder.setView(view);
        Dialog stopRecordingDialog = builder.show();

        view.findViewById(R.id.stoprecording).setOnClickListener(v -> onStopRecordingClicked(service, stopRecordingDialog, v));
    }

    /**
     * Keeps the screen on, saves the chosen settings under the tracking_* keys, optionally creates
     * an IGC file with its header, and then starts TrackingService as a foreground service. The
     * preferences and the file path are written before the service is started.
     */
    private void startRecording(boolean livetrack, boolean igc, int gpsInterval, int ltInterval, boolean isPublic) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FlySafeHelper.savePrefBool(getContext(), "tracking_livetrack", livetrack);
        FlySafeHelper.savePrefInt(getContext(), "tracking_gpsint", gpsInterval);
        FlySafeHelper.savePrefInt(getContext(), "tracking_ltint", ltInterval);
        FlySafeHelper.savePrefBool(getContext(), "tracking_public", isPublic);
        FlySafeHelper.savePrefBool(getContext(), "tracking_igc", igc);
        if (igc) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
            // The file goes in app-private storage, named with the local-time pattern
            // yyyy-MM-dd-HH-mm followed by -XFS.igc, so two starts within the same minute share
            // one name.
            String filePath = getActivity().getFilesDir().getAbsolutePath() + "/" + df.format(new Date()) + "-XFS.igc";
            FlySafeHelper.savePrefString(getContext(), "tracking_filename", filePath);
            try {
                // IGC header: manufacturer record and flight date
                FileWriter fileWriter = new FileWriter(filePath, true);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                PrintWriter out = new PrintWriter(bufferedWriter);
                out.println("AXFSTracker");
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = new Date();
                // Date in ddMMyy form, in UTC as the B records' times, so a flight on the 5th of
                // March of a year ending in 24 writes "HFDTE050324".
                out.println("HFDTE" + sdf.format(date));
                out.close();
                bufferedWriter.close();
                fileWriter.close();
                // Asks the platform media scanner to index the new file.
                MediaScannerConnection.scanFile(getActivity(), new String[]{filePath}, null, null);
            } catch (Exception e) {
                FlySafeHelper.logException(e);
            }
        }

        Intent intent = new Intent(getActivity().getBaseContext(), TrackingService.class);
        // Recording itself runs in the foreground service; this fragment only flips the button
        // state.
        ContextCompat.startForegroundService(getActivity().getBaseContext(), intent);
        setRecordButtonState(true);
    }

    /**
     * Builds a camera position with tilt always 0 and either animates to it or jumps there at
     * once.
     */
    private void moveCamera(LatLng coordinates, float zoom, float bearing, boolean animate) {
        CameraPosition position = new CameraPosition.Builder()
                .target(coordinates)
                .zoom(zoom)
                .bearing(bearing)
                .tilt(0.0F)
                .build();
        com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position);
        if (animate) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    private void centerOnLastLocation() {
        Location location = lastKnownLocation();
        if (location != null) {
            LatLng lastPosition = new LatLng(location.getLatitude(), location.getLongitude());
            // Zoom 10 and bearing 0 around the last fix.
            moveCamera(lastPosition, 10.0f, 0.0f, false);
        }
    }

    /**
     * Order matters here. googleMap is set first because every helper reads the field. The saved
     * camera and map type are restored next, and my-location controls are enabled only if
     * permission is already granted. Listeners are installed after that. centerOnLastLocation then
     * overrides the restored camera whenever a cached fix exists, and the first site pass is drawn
     * for that view.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setOnMapLoadedCallback(this);
        restoreCameraPosition();
        MapLayerManager.getInstance(getContext()).restoreMapType(this.googleMap);
        try {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
                this.googleMap.setMyLocationEnabled(true);
                this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                this.googleMap.getUiSettings().setZoomControlsEnabled(false);
            } else {
                PermissionHelper.requestLocationPermissions(getActivity());
            }
        } catch (Exception exception) {
            FlySafeHelper.logException(exception);
        }
        // Returning null from getInfoWindow keeps the default window frame and uses
        // getInfoContents for its inside: a bold centred title over a grey snippet, whose newlines
        // show as line breaks.
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout infoView = new LinearLayout(MapTrackFragment.this.getActivity());
                infoView.setOrientation(LinearLayout.VERTICAL);
                TextView titleText = new TextView(MapTrackFragment.this.getActivity());
                titleText.setTextColor(Color.BLACK);
                titleText.setGravity(Gravity.CENTER);
                titleText.setTypeface(null, Typeface.BOLD);
                titleText.setText(marker.getTitle());
                TextView snippetText = new TextView(MapTrackFragment.this.getActivity());
                snippetText.setTextColor(Color.GRAY);
                snippetText.setText(marker.getSnippet());
                infoView.addView(titleText);
                infoView.addView(snippetText);
                return infoView;
            }
        });
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnCameraMoveListener(this);
        this.googleMap.setOnCameraChangeListener(this);
        this.googleMap.setOnInfoWindowClickListener(marker -> MapTrackFragment.this.onSiteInfoClick(marker));
        this.googleMap.setOnMarkerClickListener(marker -> MapTrackFragment.this.onSiteMarkerClick(marker));
        this.googleMap.setOnPolygonClickListener(overlay -> MapTrackFragment.this.showMaxAltitude(overlay));
        centerOnLastLocation();
        drawSitesInBounds();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The scale bar needs both zoom and latitude, because the ground distance per pixel
        // changes with latitude.
        scaleView.update(cameraPosition.zoom, cameraPosition.target.latitude);
    }

    @Override
    public void onCameraMove() {
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        scaleView.update(cameraPosition.zoom, cameraPosition.target.latitude);
    }

    @Override
    public void onMapLoaded() {
        refreshAll();
    }

    /**
     * Each time the camera settles, sites are redrawn for the new view and the position is saved
     * for restoreCameraPosition.
     */
    @Override
    public void onCameraIdle() {
        drawSitesInBounds();
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        scaleView.update(cameraPosition.zoom, cameraPosition.target.latitude);
        FlySafeHelper.savePrefFloat(getActivity(), "mapViewZoom", cameraPosition.zoom);
        FlySafeHelper.savePrefFloat(getActivity(), "mapViewLat", (float) cameraPosition.target.latitude);
        FlySafeHelper.savePrefFloat(getActivity(), "mapViewLon", (float) cameraPosition.target.longitude);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 44: place search started from the options menu
        if (requestCode == 44) {
            if (resultCode == -1) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(place.getViewport(), 0));
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                FlySafeHelper.logMessage(String.valueOf(data));
            } else if (resultCode == 0) {
                FlySafeHelper.logMessage(String.valueOf(data));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Cancels the requests tagged with this fragment (the live-track and wind lists), stops any
     * drawing pass and closes the sites database.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (requestQueue != null) {
            requestQueue.cancelAll(this);
        }

        if (drawTask != null) {
            drawTask.cancel(true);
        }

        if (sitesDatabase != null) {
            sitesDatabase.close();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Location message) {
        FlySafeHelper.logMessage("on message event");
        onTrackUpdated();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.explore:
                FlySafeHelper.openUrl(getActivity(), "https://backend.example/sites/explore/?__autologin=" + FlySafeHelper.getUserId(getActivity()));
                break;
            case R.id.flightsinarea:
                LatLngBounds bnd = googleMap.getProjection().getVisibleRegion().latLngBounds;
                // Example: a view from 45.9, 7.2 in the south-west to 46.5, 8.1 in the north-east
                // gives "46.5,8.1,45.9,7.2", in the order NE latitude, NE longitude, SW latitude,
                // SW longitude.
                String bounds = "" + bnd.northeast.latitude;
                bounds += ",";
                bounds += bnd.northeast.longitude;
                bounds += ",";
                bounds += bnd.southwest.latitude;
                bounds += ",";
                bounds += bnd.southwest.longitude;

                Intent flightsIntent = new Intent(getActivity(), AreaFlightsActivity.class);
                flightsIntent.putExtra("bounds", bounds);
                startActivity(flightsIntent);
                break;
            case R.id.mapmode:
                toggleMapMode();
                break;
            case R.id.mapsearch:
                try {
                    // Requests the place's id, name and viewport; onActivityResult needs only the
                    // viewport.
                    List fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.VIEWPORT);
                    Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(getActivity());
                    startActivityForResult(intent, 44);
                } catch (Exception e) {
                    FlySafeHelper.logException(e);
                }
                break;
            case R.id.mapsetting:
                Intent settingsIntent = new Intent(getActivity(), MapSettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.record:
                toggleRecording();
                break;
        }
        // Every item falls through to the superclass after being handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so location events reach this fragment only
        // while it is resumed.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // sessionKey is set in onCreateView, which runs before onResume.
        if (!sessionKey.isEmpty()) {
            FlySafeHelper.fetchVisitedAndFavSites(getActivity(), sessionKey);
        }
        // Does nothing until onMapReady(GoogleMap) has set googleMap; on first show that callback draws the sites
        // itself.
        resetMap();
    }

    /**
     * Inflates the layout, wires the record button, picks the sites database and asks for the map
     * asynchronously. It also creates the collections that onMapReady, resetMap and the drawing
     * task rely on. It may offer a weather-upload prompt and finally initialises Places for the
     * search menu item.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_maps_track, container, false);
        requestQueue = FlySafeApp.getInstance().requestQueue;
        scaleView = rootView.findViewById(R.id.scaleView);
        rootView.findViewById(R.id.gpsrecord).setOnClickListener(view -> onRecordClicked(view));
        updateRecordButton();
        PermissionHelper.requestLocationPermissions(getActivity());
        File dataFile = FlySafeHelper.getDataFile(getActivity());
        // A downloaded sites file is used when it exists; otherwise SiteDatabase opens the copy
        // bundled with the app.
        if (dataFile.exists()) {
            sitesDatabase = new SiteDatabase(getActivity(), dataFile.getAbsolutePath());
            FlySafeHelper.logMessage("Using downloaded sites file: " + dataFile.getAbsolutePath());
        } else {
            sitesDatabase = new SiteDatabase(getActivity());
            FlySafeHelper.logMessage("Using assets sites file");
        }
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        getActivity().setTitle(R.string.title_activity_maps);
        // Read by SitesLoadTask in the background while the main thread adds and removes sites.
        sitesByXcgId = Collections.synchronizedMap(new HashMap());
        sessionKey = FlySafeHelper.getUserId(getActivity());
        drawnMarkers = new ArrayList();
        markerSites = new HashMap();
        landingSites = new HashMap();
        liveTracks = new HashMap();
        windStations = new HashMap();
        pendingMarkers = new HashMap();
        visitedSites = new HashMap();
        setHasOptionsMenu(true);
        try {
            JSONObject user = FlySafeHelper.getUserData(getActivity());
            // Shown each time the view is created while the user data has weather 1 and uploaded
            // 0. Missing keys throw and are only logged.
            if (user.getInt("weather") == 1 && user.getInt("uploaded") == 0) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle(R.string.showwind);
                dlgAlert.setMessage(R.string.uploadweather);
                dlgAlert.setPositiveButton(android.R.string.ok, (dialog, which) -> MapTrackFragment.this.onUploadWeatherOk(dialog, which));
                dlgAlert.setNegativeButton(android.R.string.cancel, (dialog, which) -> onUploadWeatherCancel(dialog, which));
                dlgAlert.show();
            }
        } catch (Exception exc) {
            FlySafeHelper.logException(exc);
        }
        // Places must be initialised before the autocomplete intent is built in
        // onOptionsItemSelected.
        Places.initialize(getContext(), getString(R.string.google_maps_iks));
        return rootView;
    }
}
