/*
 * Shows a flight track from an IGC or GPX file, given as the intent's data URI, on a terrain map
 * with start and landing markers, and offers a flight-summary dialog. onCreate shows a loading
 * dialog and requests the map, and onMapReady sets up the map and registers the loaded callback.
 * Only onMapLoaded reads the URI, so drawing and camera fitting wait for map layout. Each parsed
 * point goes onto a polyline and into the shared Flight, which showFlightInfo later summarizes.
 * Files whose names end in neither extension, and files that yield no points, close the activity.
 */
package com.rentatec.xcglobesites.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rentatec.xcglobesites.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

import app.chat.FlySafeHelper;
import app.chat.IgcParser;
import app.chat.PermissionHelper;
import app.chat.SiteDatabase;

import gpx.GpxParser;

import gpxmodel.GpxData;
import gpxmodel.GpxPoint;
import gpxmodel.GpxSegment;
import gpxmodel.GpxTrack;
import gpxmodel.GpxTrackPoint;

import app.map.MapLayerManager;

import app.model.Flight;
import app.model.TrackPoint;

public class IGCMap extends AppCompatActivity implements OnMapReadyCallback,GoogleMap.OnMapLoadedCallback {

    /**
     * This is assigned in onMapReady, before onMapLoaded starts any drawing.
     */
    private GoogleMap googleMap;
    /**
     * Collects every drawn point from either parser; showFlightInfo reads points.get(0) and
     * computes the summary from this object.
     */
    private Flight flightData;
    private AlertDialog loadingDialog;
    private String fileName;
    private String fileType;
    private IgcParser igcData;
    private FirebaseAnalytics analytics;


    /**
     * Only IGC B (fix) records are used; all other lines are skipped. Each fix adds latitude,
     * longitude, an altitude and a timestamp. The first fix becomes the start marker and the last
     * fix the landing marker.
     */
    private void drawIgcTrack() {

        LatLng previousPoint = null;
        LatLng firstPoint = null;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        PolylineOptions plo = new PolylineOptions().width(5);
        for (String line : (List<String>) igcData.lines) {
            if (line.startsWith("B")) {
                double lat = igcData.parseLatitude(line);
                double lng = igcData.parseLongitude(line);
                int alt = igcData.parseIntField(line);
                previousPoint = new LatLng(lat, lng);

                plo.add(previousPoint);
                bounds.include(previousPoint);
                flightData.addPoint(previousPoint, alt, igcData.parseTimestamp(line));

                if (firstPoint == null) {
                    firstPoint = previousPoint;
                }

            }
        }

        fitCameraAndAddMarkers(firstPoint, previousPoint, bounds, plo);

    }


    /**
     * Each segment becomes its own pink polyline at z-index 200, so separate segments are not
     * joined by a line. Every point must be a GpxTrackPoint with an elevation and a timestamp,
     * because the cast and the getters are used unchecked.
     */
    private void drawGpxTrack(GpxData gpxData) {

        LatLng previousPoint = null;
        LatLng firstPoint = null;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        PolylineOptions plo = new PolylineOptions().width(5).color(Color.parseColor("#FF69B4"));
        for (GpxTrack t : gpxData.getTracks()) {
            for (GpxSegment s : t.getSegments()) {
                for (GpxPoint gpxPoint : s.getPoints()) {

                    GpxTrackPoint gp = (GpxTrackPoint) gpxPoint;
                    previousPoint = new LatLng(gp.getLatitude(), gp.getLongitude());
                    plo.add(previousPoint);
                    bounds.include(previousPoint);
                    flightData.addPoint(previousPoint, gp.getElevation().intValue(), gp.getTimeStamp().getMillis());

                    if (firstPoint == null) {
                        firstPoint = previousPoint;
                    }

                }
                googleMap.addPolyline(plo).setZIndex(200);
                // A fresh options object starts the next segment so that points from earlier
                // segments are not redrawn.
                plo = new PolylineOptions().width(5).color(Color.parseColor("#FF69B4"));
            }
        }
        fitCameraAndAddMarkers(firstPoint, previousPoint, bounds, plo);
    }

    /**
     * The two points are null only when no point was parsed; in that case the activity finishes
     * with no markers or camera move.
     */
    private void fitCameraAndAddMarkers(LatLng firstPoint, LatLng previousPoint, LatLngBounds.Builder bounds, PolylineOptions plo) {
        if (firstPoint != null && previousPoint != null) {
            MarkerOptions mp = new MarkerOptions().position(firstPoint)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.fstart));
            // The markers use z-index 400, so they sit above both track layers (200 and 100).
            googleMap.addMarker(mp).setZIndex(400);
            mp = new MarkerOptions().position(previousPoint)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.landing));
            googleMap.addMarker(mp).setZIndex(400);
            // The bounds padding is 30 px. newLatLngBounds needs a laid-out map, which is why
            // loading waits for onMapLoaded.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 30);
            googleMap.moveCamera(cu);
            plo.color(Color.YELLOW);
            googleMap.addPolyline(plo).setZIndex(100);
            // The loading dialog opened in onCreate is dismissed here, after a track was drawn, or
            // when the file cannot be read.
            loadingDialog.dismiss();
        } else {
            // no track points: close the activity
            finish();
        }

    }


    /**
     * Builds an analytics bundle, then looks up the nearest site name from the first point. A
     * failed lookup, such as one on an empty point list, is logged and leaves the site unset. The
     * database is closed in the finally block. The view is then bound from the computed summary
     * and shown in a dialog.
     */
    private void showFlightInfo() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "show_igc_gpx_info");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, fileName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, fileType);
        View v = LayoutInflater.from(this).inflate(R.layout.flight_info, null);
        SiteDatabase db = new SiteDatabase(this);
        try {
            flightData.site = db.findNearestSiteName(((TrackPoint) flightData.points.get(0)).position);
            bundle.putString("location", flightData.site);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        } finally {
            db.close();
        }

        flightData.computeSummary();
        flightData.bindView(v);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(v);
        builder.setIcon(R.drawable.ic_info_black_24dp);
        builder.setTitle(R.string.flightinfo);
        builder.show();
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setOnMapLoadedCallback(this);
        // This runs after the terrain default is set, so a map type stored by MapLayerManager
        // replaces it.
        MapLayerManager.getInstance(this).restoreMapType(googleMap);
    }

    @Override
    public void onMapLoaded() {
        loadIntentData();
    }

    public void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null)
                openFromUri(uri);
        }
    }

    /**
     * The extension test lowercases with Locale.ROOT so that device locale rules cannot change the
     * match. For example, "FLIGHT.IGC" becomes "flight.igc" and takes the IGC branch.
     */
    void openFromUri(Uri uri) {
        try {
            DocumentFile documentFile;

            // plain file URIs are wrapped from their path, others as a single document URI
            if (uri.toString().startsWith("file:///")) {
                documentFile = DocumentFile.fromFile(new File(uri.getPath()));
            } else {
                documentFile = DocumentFile.fromSingleUri(this, uri);
            }

            setTitle(documentFile.getName());
            fileName = documentFile.getName();
            if (documentFile.getName().toLowerCase(Locale.ROOT).endsWith(".igc")) {
                fileType = "igc";
                igcData = new IgcParser(uri.toString(), getContentResolver().openInputStream(documentFile.getUri()));
                drawIgcTrack();
            } else if (documentFile.getName().toLowerCase(Locale.ROOT).endsWith(".gpx")) {
                fileType = "gpx";
                GpxParser gpx = new GpxParser();
                GpxData data = gpx.parse(getContentResolver().openInputStream(documentFile.getUri()));
                drawGpxTrack(data);
            } else {
                finish();
            }
        } catch (Exception e) {
            // Read and parse failures are logged and close the loading dialog; the activity stays open.
            FlySafeHelper.logException(e);
            // The loading dialog shown in onCreate is closed here on failure, so it does not stay
            // on screen.
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);
        analytics = FirebaseAnalytics.getInstance(this);
        PermissionHelper.requestStoragePermissions(this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        loadingDialog = FlySafeHelper.showProgressDialog(this, getResources().getString(R.string.loadingdata));
        flightData = new Flight();
        // The type is set before any point is added.
        flightData.type = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.igc_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.maptype) {
            MapLayerManager.getInstance(this).showMapTypeDialog(this,googleMap);
            return true;
        } else if (itemId == R.id.info) {
            showFlightInfo();
        }
        return super.onOptionsItemSelected(item);
    }

}
