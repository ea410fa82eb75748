/*
 * Shows one friend's latest position on a Google map as one marker with an accuracy circle,
 * updated from server fetches and from local "location" broadcasts. onCreateView builds the friend
 * from the fragment arguments, opens a progress dialog and asks for the map. onMapReady sets up
 * the map and makes the first fetch. Both fetched rows and broadcasts end in updateMarker, which
 * creates the marker and circle once, drops fixes older than the one shown and closes the dialog.
 * While resumed, a handler re-fetches every minute, and a failed fetch offers SMS requests to the
 * friend instead.
 */
package app.social;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.rentatec.xcglobesites.R;

import java.util.Date;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.model.Friend;

import com.google.android.gms.maps.model.MarkerOptions;

import app.chat.FlySafeHelper;
import app.chat.PermissionHelper;
import app.chat.SmsHelper;
import app.chat.TimeUtils;

import app.map.MapLayerManager;

import org.json.JSONArray;
import org.json.JSONObject;
import com.rentatec.xcglobesites.app.FlySafeApp;

/**
 * getMapAsync(this) in onCreateView hands the map to onMapReady through this interface.
 */
public class FriendMapFragment extends Fragment implements OnMapReadyCallback
{
    private View rootView;
    /**
     * Set only in onMapReady; updateMarker draws on it.
     */
    private GoogleMap map;
    /**
     * Built from the arguments in onCreateView. Its uid picks the server query and filters
     * broadcasts, and its phone2 decides whether the SMS menu items show.
     */
    private Friend friendArgs;

    /**
     * Created by the first updateMarker and reused afterwards. Its tag holds the Date of the
     * position shown, which is used to reject older fixes.
     */
    private com.google.android.gms.maps.model.Marker marker;
    /**
     * Created together with the marker; its radius is the reported accuracy, which the map reads
     * as metres.
     */
    private com.google.android.gms.maps.model.Circle circle;
    /**
     * Kept so onLocationError can see whether an error dialog is already visible.
     */
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    /**
     * The app-wide queue. Requests are tagged with this fragment, so onDestroy cancels only its
     * own requests.
     */
    private RequestQueue requestQueue;

    /**
     * Counts onResume calls, so the first resume can skip its immediate fetch.
     */
    private int refreshCount = 0;
    private Handler handler = new Handler();
    /**
     * False between onPause and onResume. refreshLocation issues no request while it is false, so
     * timer ticks, broadcasts and menu refreshes in that window fetch nothing.
     */
    private boolean inFocus = true;

    private Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            refreshLocation();
            // Removing before posting leaves at most one pending copy, even when onResume has also
            // posted the task.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 60000);
        }
    };

    private void requestGpsLocation()
    {
        requestLocation("GPS");
    }

    /**
     * Asks for SMS permission first, then passes the request type ("GPS" or "LastKnownLocation")
     * and the friend to SmsHelper.
     */
    private void requestLocation(String type)
    {
        PermissionHelper.requestSmsPermissions(getActivity());
        SmsHelper.sendSmsRequest(this, type, friendArgs);
    }

    private void refreshLocation()
    {
        if(inFocus)
        {
            // The query combines the own user id with the friend's uid. A JSON array goes to
            // onLocationsReceived and any failure goes to onLocationError.
            Request request = new JsonArrayRequest(Request.Method.GET,
                    "https://tracker.example/mobile/lastLocation2/" + FlySafeHelper.getUserId(getActivity()) + "/" + friendArgs.uid + "/DESC/",
                    null,
                    response -> onLocationsReceived(response),
                    error -> onLocationError(error));
            // The tag is what requestQueue.cancelAll(this) matches in onDestroy.
            request.setTag(this);
            requestQueue.add(request);
        }
        else
            FlySafeHelper.logMessage("Not refreshing location, not in focus");
    }

    /**
     * Registered only between onStart and onStop. It reads the keys LAT, LON, UID, TIME, ALT,
     * SPEED, HEADING and ACCURACY from the broadcast extras.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            Bundle extras = data.getExtras();
            LatLng location = new LatLng(extras.getDouble("LAT"), extras.getDouble("LON"));
            String uid = extras.getString("UID");
            String timeStr = extras.getString("TIME");
            int altitude = extras.getInt("ALT");
            int speed = extras.getInt("SPEED");
            float heading = extras.getFloat("HEADING");
            float accuracy = extras.getFloat("ACCURACY");

            FlySafeHelper.logMessage("Location recieved for " + uid + ": " + location.toString());
            // Only fixes for the friend on screen move the marker; fixes for other uids are only
            // logged.
            if (friendArgs.uid.equals(uid))
                updateMarker(location, timeStr, altitude, speed, heading, accuracy);
            else
                FlySafeHelper.logMessage("UID not a match? " + uid + " != " + friendArgs.uid);

            // Every broadcast also starts a server fetch. Both results pass through updateMarker's
            // time check, so whichever fix is older is dropped.
            refreshLocation();
        }
    };

    private void dismissProgress()
    {
        // Any exception from dismiss is logged and swallowed, so updateMarker can call this after
        // every update.
        try
        {
            progressDialog.dismiss();
        }
        catch(Exception e)
        {
            FlySafeHelper.logException(e);
        }
    }

    private void onLocationsReceived(JSONArray response)
    {
        showFirstLocation(response);
    }

    /**
     * Closes the progress dialog, logs the error and offers the two SMS requests as a fallback.
     */
    private void onLocationError(VolleyError error)
    {
        dismissProgress();

        FlySafeHelper.logException(error.fillInStackTrace());
        try
        {
            // A later error adds no second dialog while one is still on screen.
            if(alertDialog == null || !alertDialog.isShowing())
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                CharSequence[] items = {getResources().getString(R.string.sms_gps), getResources().getString(R.string.sms_lkl)};
                alertBuilder.setTitle(R.string.errorlastloc);

                alertBuilder.setItems(items, (dialog, which) ->
                {
                    // The which index follows the items array: 0 is the GPS request and 1 is the
                    // last-known-location request.
                    switch (which)
                    {
                        case 0:
                        {
                            requestGpsLocation();
                            break;
                        }
                        case 1:
                        {
                            requestLastKnownLocation();
                            break;
                        }
                    }
                });

                alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        }
        catch(Exception e)
        {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Uses only the first row that passes the GPS filter. When pref_gps_only is on (it defaults to
     * true), rows whose TRACK does not start with "gps" are skipped. Example: rows with TRACK
     * "net…" and then "gps…" show the second row when the pref is on and the first row when it is
     * off.
     */
    private void showFirstLocation(JSONArray json)
    {
        try
        {
            for (int i = 0; i < json.length(); i++)
            {
                JSONObject item = json.getJSONObject(i);
                String track = item.getString("TRACK");
                boolean gps = track.startsWith("gps");
                boolean gpsOnly = FlySafeHelper.getPrefBool(getActivity(), "pref_gps_only", true);
                // Equal to !gpsOnly || gps.
                if (!(gpsOnly && !gps))
                {
                    LatLng location = new LatLng(item.getDouble("LAT"), item.getDouble("LON"));
                    float accuracy = (float) item.getDouble("ACCURACY");
                    float heading = (float) item.getDouble("HEADING");
                    updateMarker(location, item.getString("TIME"), item.getInt("ALT"), item.getInt("SPEED"), heading, accuracy);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // A missing or ill-typed key stops the loop here, and the error is logged.
            FlySafeHelper.logException(e);
        }
    }

    private void updateMarker(LatLng loc, String timeString, int altitude, int speed, float heading, float accuracy)
    {
        // On the first call this creates the marker, zooms to level 13 and opens the info window.
        // The title and snippet set here are overwritten further down in the same call.
        if(marker == null)
        {
            MarkerOptions options = new MarkerOptions();
            options.position(loc);
            options.title(timeString);
            options.snippet(altitude + "m, " + speed + " km/h");
            marker = map.addMarker(options);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 13.0f));
            marker.showInfoWindow();

            com.google.android.gms.maps.model.CircleOptions circleOptions = new com.google.android.gms.maps.model.CircleOptions().center(loc).radius(accuracy).fillColor(1140850943).strokeColor(Color.BLUE).strokeWidth(1.0f);
            circle = map.addCircle(circleOptions);

            // Bottom-centre anchor so the tip of the default pin sits on the position, with the
            // info window above it.
            marker.setAnchor(0.5f, 1.0f);
            marker.setInfoWindowAnchor(0.5f, 0.0f);
        }

        Date time = TimeUtils.parseUtcDateTime(timeString);
        // Drops a fix whose time is before the shown one. Example: shown 12:05, incoming 12:03 is
        // dropped; an equal time is applied again. On the first call the tag is null, so the fix
        // is always applied.
        if(marker.getTag() != null && ((Date)marker.getTag()).after(time))
        {
            FlySafeHelper.logMessage("[FriendMap] Old position to update");
            return;
        }

        marker.setTag(time);
        marker.setTitle(TimeUtils.formatDateTime(time));
        marker.setSnippet(altitude + "m, " + speed + " km/h, " + TimeUtils.formatTimeSince(time));
        marker.setPosition(loc);

        circle.setCenter(loc);
        circle.setRadius(accuracy);

        //If the new coords aren't visible, move the map to center
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        // Moves the camera only when the marker has left the view, so the user's pan and zoom are
        // otherwise kept.
        if(!bounds.contains(marker.getPosition()))
            map.animateCamera(CameraUpdateFactory.newLatLng(loc));

        // Redraw the info window if it is showing
        if(marker.isInfoWindowShown())
        {
            marker.hideInfoWindow(); // Hide
            marker.showInfoWindow(); // Show
        }

        // A non-zero heading swaps in the rotated arrow, anchored at its centre. A heading of
        // exactly 0 counts as "no heading" and brings back the default pin (setIcon(null)) with
        // the bottom anchor.
        if(heading != 0)
        {
            marker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.arrow));
            marker.setRotation(heading);
            marker.setInfoWindowAnchor(0.5f, 0.5f);
            marker.setAnchor(0.5f, 0.5f);
        }
        else
        {
            marker.setRotation(0f);
            marker.setIcon(null);

            marker.setAnchor(0.5f, 1.0f);
            marker.setInfoWindowAnchor(0.5f, 0.0f);
        }

        dismissProgress();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;

        // Set map type
        int type = FlySafeHelper.getPrefIntOrNegOne(getActivity(), "maptype");
        // -1 means no stored map type, so terrain is used. restoreMapType below may still change
        // the map's type.
        if(type == -1)
            type = GoogleMap.MAP_TYPE_TERRAIN;
        map.setMapType(type);

        // Set location visualisation
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);

        // Map layers
        MapLayerManager mapMgr = MapLayerManager.getInstance(getContext());
        mapMgr.restoreMapType(map);

        refreshLocation(); // Get last known location from servers
    }

    /**
     * Send the SMS to the friend, pressed from the options menu
     */
    public void requestLastKnownLocation()
    {
        // Also reached from the second item of the error dialog in onLocationError.
        requestLocation("LastKnownLocation");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to SmsHelper, which handles the SMS request flow.
        SmsHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_friend_map, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Without phone2 both SMS items are hidden. The error dialog offers the same requests
        // regardless.
        if(friendArgs.phone2 == null)
        {
            // Without a contact, SMS requests are not possible
            menu.findItem(R.id.sms_gps).setVisible(false);
            menu.findItem(R.id.sms_lkl).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.activity_maps, container, false);

        requestQueue = FlySafeApp.getInstance().requestQueue;

        PermissionHelper.requestSmsPermissions(getActivity());
        PermissionHelper.requestLocationPermissions(getActivity());

        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(this);
        Bundle args = getArguments();
        friendArgs = new Friend(args);

        String friendTitle = friendArgs.name;
        // Falls back to the generic shared-location title when the friend has no name.
        getActivity().setTitle(friendTitle == null ? getString(R.string.sharedloc) : friendTitle);
        setHasOptionsMenu(true);
        // Stays open until the first marker update or a fetch error dismisses it.
        progressDialog = FlySafeHelper.showProgressDialog(getActivity(), getResources().getString(R.string.gettinglocation));

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (requestQueue != null)
            requestQueue.cancelAll(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.maptype:
            {
                MapLayerManager mapMgr = MapLayerManager.getInstance(getActivity());
                mapMgr.showMapTypeDialog(getActivity(), map);
                break;
            }

            case R.id.provider:
            {
                FlySafeHelper.showFriendLocProviderDialog(getActivity());
                break;
            }

            case R.id.refresh:
            {
                refreshLocation();
                break;
            }

            case R.id.sms_gps:
            {
                requestGpsLocation();
                break;
            }

            case R.id.sms_lkl:
            {
                requestLastKnownLocation();
                break;
            }
        }
        // Every handled item still falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        inFocus = false;

        // Stops the one-minute timer; onResume posts it again.
        if(handler != null)
            handler.removeCallbacks(refreshTask);
    }

    /**
     * The first resume follows creation, where the map callback already does the first fetch. Only
     * later resumes refresh at once; every resume starts the one-minute timer.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        inFocus = true;
        if(refreshCount > 0)
        {
            refreshLocation();
        }
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 60000);
        refreshCount++;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered in onStart rather than onResume, so broadcasts still move the marker while
        // the fragment is paused but visible. Only the follow-up fetch is skipped then.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver, new IntentFilter("location"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
    }
}
