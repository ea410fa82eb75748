/*
 * Shows several people's last known positions on one map, each drawn as an avatar pin, a heading
 * arrow and an accuracy circle. onCreateView reads the parallel "uids" and "names" argument lists.
 * For each person it starts an avatar download and a server fetch. A person is drawn only once
 * three things exist: the map, that person's avatar MarkerOptions and a known location. Whichever
 * arrives last calls updateMarkers: onMapReady through refreshMarkers, the avatar through
 * showAvatar, or a location through applyFirstLocation or a broadcast. All per-person state lives
 * in HashMaps keyed by uid.
 */
package app.social;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.chat.FlySafeHelper;
import app.chat.PermissionHelper;
import app.chat.TimeUtils;

import app.map.MapLayerManager;

import app.model.Person;

import org.json.JSONArray;
import org.json.JSONObject;
import com.rentatec.xcglobesites.app.FlySafeApp;

// Map with all people who are sharing their locations
public class MultiFriendMapFragment extends Fragment implements OnMapReadyCallback
{
    private View rootView;
    private GoogleMap map;
    private RequestQueue requestQueue;

    /**
     * Filled from the arguments; it supplies the marker titles and bounds how long the camera
     * keeps refitting.
     */
    private HashMap<String, Person> friendInfos = new HashMap<String, Person>();
    /**
     * Filled by showAvatar. updateMarkers returns early for any uid without an entry here.
     */
    private HashMap<String, MarkerOptions> avatarMarkers = new HashMap<String, MarkerOptions>();
    /**
     * Avatar markers, created once per uid in updateMarkers.
     */
    private HashMap<String, Marker> markers = new HashMap<String, Marker>();
    /**
     * A second marker per uid at the same position, rotated to the heading and hidden when the
     * heading is 0.
     */
    private HashMap<String, Marker> arrowMarkers = new HashMap<String, Marker>();
    private HashMap<String, com.google.android.gms.maps.model.Circle> circles = new HashMap<String, com.google.android.gms.maps.model.Circle>();
    /**
     * The latest fix per uid, overwritten by every accepted server row or broadcast whatever its
     * time. fetchAllLocations re-fetches only the uids present here.
     */
    private HashMap<String, LocationInfo> locations = new HashMap<String, LocationInfo>();

    /**
     * The first resume follows onCreateView, which has already fetched every person, so only later
     * resumes re-fetch.
     */
    private int resumeCount = 0;
    private boolean inFocus = true;

    /**
     * Same query as the single-friend map. Requests are tagged so onDestroy can cancel them.
     */
    private void fetchLastLocation(String uid)
    {
        if(inFocus)
        {
            FlySafeHelper.logMessage("[multi] Getting last known location " + uid);
            Request request = new JsonArrayRequest(Request.Method.GET,
                    "https://tracker.example/mobile/lastLocation2/" + FlySafeHelper.getUserId(getActivity()) + "/" + uid + "/DESC/",
                    null,
                    response -> onLocationsReceived(response),
                    error -> onLocationError(error));
            request.setTag(this);
            requestQueue.add(request);
        }
        else
            FlySafeHelper.logMessage("[multi] Not refreshing location - not in focus");
    }

    private void onLocationsReceived(JSONArray response)
    {
        applyFirstLocation(response);
    }

    /**
     * Only logs the error; unlike the single-friend map, no fallback dialog appears.
     */
    private static void onLocationError(VolleyError error)
    {
        FlySafeHelper.logException(error.fillInStackTrace());
    }

    /**
     * Keeps the first row that passes the pref_gps_only filter (default on: TRACK must start with
     * "gps"). The uid comes from the row's own UID field.
     */
    private void applyFirstLocation(JSONArray response)
    {
        try
        {
            for (int i = 0; i < response.length(); i++)
            {
                JSONObject item = response.getJSONObject(i);
                String track = item.getString("TRACK");
                boolean gps = track.startsWith("gps");
                boolean gpsOnly = FlySafeHelper.getPrefBool(getActivity(), "pref_gps_only", true);
                if (!(gpsOnly && !gps))
                {
                    LocationInfo info = new LocationInfo();
                    info.position = new LatLng(item.getDouble("LAT"), item.getDouble("LON"));
                    info.accuracy = (float) item.getDouble("ACCURACY");
                    info.heading = (float) item.getDouble("HEADING");
                    info.uid = item.getString("UID");
                    info.time = item.getString("TIME");
                    info.altitude = item.getInt("ALT");
                    info.speed = item.getInt("SPEED");

                    // Stored before drawing, so that if the map or avatar is not ready yet, a
                    // later onMapReady or showAvatar can still draw it.
                    locations.put(info.uid, info);
                    updateMarkers(info);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            FlySafeHelper.logException(e);
        }
    }

    private void fetchAllLocations()
    {
        // Uids whose first fetch produced no accepted row never enter locations, so they are not
        // retried here.
        for(LocationInfo location : locations.values())
            fetchLastLocation(location.uid);
    }

    private void updateMarkers(LocationInfo loc)
    {
        // Before onMapReady a fix is only stored; refreshMarkers draws every stored fix once the
        // map exists.
        if(map == null || loc == null)
        {
            FlySafeHelper.logMessage("[multi] Map or loc is null?");
            return;
        }

        MarkerOptions options = avatarMarkers.get(loc.uid);
        // Without an avatar yet, nothing is drawn; showAvatar calls back here when the avatar is
        // ready.
        if(options == null)
        {
            FlySafeHelper.logMessage("[multi] Marker options are null?");
            return;
        }

        FlySafeHelper.logMessage("[multi] Updating location: " + loc.uid);

        Marker marker = markers.get(loc.uid);
        Marker arrowMarker = arrowMarkers.get(loc.uid);

        // First sighting of this uid: create the arrow, the avatar marker from the stored options
        // and the accuracy circle.
        if(marker == null)
        {
            // Arrow marker
            MarkerOptions arrowOptions = new MarkerOptions();
            arrowOptions.position(loc.position);
            arrowOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.arrow));
            arrowOptions.anchor(0.5f, 0.5f);
            arrowMarker = map.addMarker(arrowOptions);
            arrowMarkers.put(loc.uid, arrowMarker);

            // Sets the position on the shared options object kept in avatarMarkers.
            options.position(loc.position);
            marker = map.addMarker(options);

            // Circle
            com.google.android.gms.maps.model.CircleOptions circleOptions = new com.google.android.gms.maps.model.CircleOptions().center(loc.position).radius(loc.accuracy).fillColor(1140850943).strokeColor(Color.BLUE).strokeWidth(1.0f);
            circles.put(loc.uid, map.addCircle(circleOptions));

            marker.setAnchor(0.5f, 1.0f);
            marker.setInfoWindowAnchor(0.5f, 0.0f);

            markers.put(loc.uid, marker);

            int pixelPadding = 350;
            try
            {
                // Each new marker refits the camera around every stored location with 350 px
                // padding, including people not drawn yet, while the marker count stays within the
                // number of people from the arguments. Any exception here is logged, such as the
                // one newLatLngBounds throws before the map has been laid out.
                if(markers.size() <= friendInfos.size())
                {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LocationInfo mapLoc : locations.values())
                        builder.include(mapLoc.position);
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), pixelPadding));
                }
            }
            catch(Exception e)
            {
                FlySafeHelper.logException(e);
            }
        }

        Date time = TimeUtils.parseUtcDateTime(loc.time);
        // Same staleness rule as the single-friend map: a fix older than the marker's tagged time
        // is ignored, and an equal time is applied.
        if(marker.getTag() != null && ((Date)marker.getTag()).after(time))
        {
            FlySafeHelper.logMessage("[FriendMapMulti] Old position to update");
            return;
        }

        marker.setTag(time);
        // The title is the person's name from the arguments, not the fix time.
        marker.setTitle(friendInfos.get(loc.uid).name);
        marker.setSnippet(loc.altitude + "m, " + loc.speed + " km/h, " + TimeUtils.formatTimeSince(time));
        marker.setPosition(loc.position);

        arrowMarker.setPosition(loc.position);

        com.google.android.gms.maps.model.Circle circle = circles.get(loc.uid);
        circle.setCenter(loc.position);
        circle.setRadius(loc.accuracy);

        //If the new coords aren't visible, move the map to center
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        // Unlike the single-friend map, the camera follows a person only when their info window is
        // open and they have moved out of view.
        if(marker.isInfoWindowShown() && !bounds.contains(marker.getPosition()))
            map.animateCamera(CameraUpdateFactory.newLatLng(loc.position));

        // Redraw the info window if it is showing
        if(marker.isInfoWindowShown())
        {
            marker.hideInfoWindow(); // Hide
            marker.showInfoWindow(); // Show
        }

        // The arrow keeps its last rotation while hidden, and the rotation is updated only for
        // non-zero headings.
        if(loc.heading != 0)
            arrowMarker.setRotation(loc.heading);

        arrowMarker.setVisible(loc.heading != 0);
    }

    private void refreshMarkers()
    {
        for (LocationInfo info : locations.values())
            updateMarkers(info);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;

        // Set map type
        int type = FlySafeHelper.getPrefIntOrNegOne(getActivity(), "maptype");
        if(type == -1)
            type = GoogleMap.MAP_TYPE_TERRAIN;
        map.setMapType(type);

        // Set location visualisation
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);

        // Map layers
        MapLayerManager mapMgr = MapLayerManager.getInstance(getContext());
        mapMgr.restoreMapType(map);

        // Show all available locations
        refreshMarkers();
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding up. Example: density
     * 2.75 and 53 dp give 145.75, which becomes 146 px.
     */
    public int dpToPixels(float dipValue)
    {
        return dipValue == 0 ? 0 : (int) Math.ceil(getResources().getDisplayMetrics().density * dipValue);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_friend_map_multi, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.activity_maps, container, false);
        requestQueue = FlySafeApp.getInstance().requestQueue;

        PermissionHelper.requestLocationPermissions(getActivity());

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        Bundle args = getArguments();
        if(args != null)
        {
            ArrayList<String> uids = args.getStringArrayList("uids");
            ArrayList<String> names = args.getStringArrayList("names");
            // names.get(i) below requires names to be at least as long as uids.
            FlySafeHelper.logMessage("[multi] run " + uids.size());

            for (int i = 0; i < uids.size(); i++)
            {
                Person friend = new Person();
                friend.uid = uids.get(i);
                friend.name = names.get(i);
                friendInfos.put(friend.uid, friend);
                // One task per person. The array is passed explicitly so doInBackground receives a
                // Person[].
                new ProfileImageTask().execute(new Person[]{friend});

                // Starts the fetch at the same time as the avatar download; whichever finishes
                // second draws the marker, provided the map is ready.
                fetchLastLocation(friend.uid);

                FlySafeHelper.logMessage("[multi] From arguments: " + friend.name);
            }
        }
        else
            FlySafeHelper.logMessage("[multi] Null arguments?");

        getActivity().setTitle(R.string.sharedloc);
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(requestQueue != null)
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
                // Refreshes only the people who already have a stored location.
                fetchAllLocations();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        inFocus = false;
    }

    @Override
    public void onResume()
    {
        // Set before anything else, so a fetch triggered during this resume is not suppressed by
        // the flag left by onPause.
        inFocus = true;
        super.onResume();
        if (resumeCount > 0)
            fetchAllLocations();
        resumeCount++;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Broadcasts are handled from onStart to onStop, including while the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver, new IntentFilter("location"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
    }



    /**
     * One fix from either a server row or a broadcast. The time string is parsed only in
     * updateMarkers.
     */
    private class LocationInfo
    {
        LatLng position;
        String uid;
        String time;
        int altitude;
        int speed;
        float heading;
        float accuracy;
    }

    /**
     * Unlike the single-friend map, any uid is accepted. The fix is stored, drawn if that person
     * already has an avatar, and then followed by a server fetch for the same uid.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            LocationInfo info = new LocationInfo();
            Bundle extras = data.getExtras();

            info.position = new LatLng(extras.getDouble("LAT"), extras.getDouble("LON"));
            info.uid = extras.getString("UID");
            info.time = extras.getString("TIME");
            info.altitude = extras.getInt("ALT");
            info.speed = extras.getInt("SPEED");
            info.heading = extras.getFloat("HEADING");
            info.accuracy = extras.getFloat("ACCURACY");

            FlySafeHelper.logMessage("Location recieved for " + info.uid + ": " + info.position.toString());

            locations.put(info.uid, info);
            updateMarkers(info);

            fetchLastLocation(info.uid);
        }
    };

    /**
     * Each instance handles one Person. doInBackground downloads the photo off the main thread,
     * and onPostExecute turns it into marker options on the main thread. The friend field is set
     * during the download and read afterwards.
     */
    class ProfileImageTask extends AsyncTask
    {
        private Person friend;

        /**
         * Draws the pin drawable into a transparent 53×76 dp bitmap. If a photo is given, it fills
         * a rounded rectangle with a 23 dp corner radius, 7 dp in from the pin's top left, with
         * the photo. Without a photo the bare pin is returned. The result is null only when the
         * bitmap itself cannot be created.
         */
        private Bitmap makeAvatar(Bitmap bitmap)
        {
            Bitmap bmp = null;
            try
            {
                bmp = Bitmap.createBitmap(dpToPixels(53), dpToPixels(76), Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.TRANSPARENT);

                //Draw pin
                Canvas canvas = new Canvas(bmp);
                Drawable pin = getResources().getDrawable(R.drawable.userpin);
                pin.setBounds(0, 0, dpToPixels(53), dpToPixels(76));
                pin.draw(canvas);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                RectF rect = new RectF();
                canvas.save();

                //Draw image
                if (bitmap != null)
                {
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Matrix matrix = new Matrix();

                    int width = dpToPixels(46);
                    // Scales the photo to 46 dp wide, keeping its aspect ratio. Example: a 200 px
                    // photo at density 2 gives 92 / 200 = 0.46.
                    float scale = (float) width / (float) bitmap.getWidth();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(dpToPixels(7), dpToPixels(7));
                    paint.setShader(shader);
                    shader.setLocalMatrix(matrix);

                    rect.set(dpToPixels(7), dpToPixels(7), dpToPixels(46), dpToPixels(46));
                    canvas.drawRoundRect(rect, dpToPixels(23), dpToPixels(23), paint);
                }

                canvas.restore();
                try
                {
                    // Detaches the canvas from the finished bitmap; any failure is only logged.
                    canvas.setBitmap(null);
                }
                catch (Exception e)
                {
                    FlySafeHelper.logException(e);
                }
            }
            catch (Throwable e)
            {
                FlySafeHelper.logException(e);
            }
            return bmp;
        }

        /**
         * Takes the first Person given and fetches an image built from that person's uid and the
         * own user id. The stream is closed by the try-with-resources. The result is null on any
         * failure, or when the data cannot be decoded.
         */
        protected Bitmap downloadAvatar(Person... friends)
        {
            try
            {
                friend = friends[0];
                FlySafeHelper.logMessage("[multi] Downloading profile image " + friend.name);
                URL url = new URL("https://tracker.example/image/circle/" + friend.uid + "/?__autologin=" + FlySafeHelper.getUserId(getContext()));
                try (InputStream in = url.openConnection().getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            catch(Exception e)
            {
                FlySafeHelper.logException(e);
            }
            return null;
        }

        protected void showAvatar(Bitmap result)
        {
            super.onPostExecute(result);

            // Nothing is stored when makeAvatar returns null, so that person is never drawn.
            MarkerOptions options = new MarkerOptions();
            Bitmap bitmap = makeAvatar(result);
            if(bitmap != null)
            {
                options.title(friend.name);
                options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));
                options.anchor(0.5f, 1.0f);
                avatarMarkers.put(friend.uid, options);

                // Show the loc now that we have the avatar
                LocationInfo info = locations.get(friend.uid);
                updateMarkers(info);
            }
        }

        // Wrappers
        @Override
        protected Object doInBackground(Object[] objects)
        {
            // The cast succeeds because execute was given a Person[], which the raw varargs call
            // passes through unchanged.
            return downloadAvatar((Person[])objects);
        }

        @Override
        protected void onPostExecute(Object object)
        {
            // Runs on the main thread, so showAvatar can touch the map and the shared maps.
            showAvatar((Bitmap) object);
        }
    }
}
