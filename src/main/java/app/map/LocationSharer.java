package app.map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rentatec.xcglobesites.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.chat.FlySafeHelper;

/**
 * <p>
 * Utility class to locate
 * the user and send a location message
 */
public class LocationSharer implements LocationListener, OnMapReadyCallback,
    GoogleMap.OnMarkerDragListener {

    /**
     * The currently selected position
     */
    private LatLng selectedPosition;

    /**
     * The context
     */
    private FragmentActivity activity;

    /**
     * Callback for when a location is selected
     */
    private LocationCallback callback;

    /**
     * The current map instance
     */
    private GoogleMap map;

    /**
     * The manager in use
     */
    private LocationManager locationManager;

    /**
     * The dialog
     */
    private Dialog dialog;

    /**
     * The dialog view
     */
    private View dialogView;

    /**
     * The handler for timeouts
     */
    private Handler handler;

    /**
     * The timeout runnable
     */
    private Runnable timeoutTask;

    /**
     * The selected address
     */
    private String address;

    /**
     * @see LocationListener#onLocationChanged(Location)
     */
    @Override
    public void onLocationChanged(Location location) {
        // Delivered on the main looper, as requested in startLocating.
        handleLocation(location);
    }

    /**
     * @see LocationListener#onStatusChanged(String, int, Bundle)
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Nothing to do
    }

    /**
     * @see LocationListener#onProviderEnabled(String)
     */
    @Override
    public void onProviderEnabled(String provider) {
        // Nothing to do
    }

    /**
     * @see LocationListener#onProviderDisabled(String)
     */
    @Override
    public void onProviderDisabled(String provider) {
        // Nothing to do
    }

    /**
     * @see OnMapReadyCallback#onMapReady(GoogleMap)
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setOnMarkerDragListener(this);
        // Shows any position that was found before the map was ready.
        updateDialog();
    }

    /**
     * @see GoogleMap.OnMarkerDragListener#onMarkerDragStart(Marker)
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        // Nothing to do
    }

    /**
     * Update the dialog from the stored values
     */
    private void updateDialog() {
        // Does nothing until a position exists. The map and view parts run independently, so
        // whichever of location and map arrives last shows the marker.
        if (selectedPosition != null) {
            if (map != null) {
                map.clear();
                LatLng latLng = new LatLng(selectedPosition.latitude, selectedPosition.longitude);
                MarkerOptions options = new MarkerOptions().position(latLng).draggable(true);
                map.addMarker(options);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            }

            if (dialogView != null) {
                // Show the map, hide the loading
                dialogView.findViewById(R.id.loading).setVisibility(View.GONE);
                dialogView.findViewById(R.id.send).setVisibility(View.VISIBLE);


                TextView addrText = ((TextView) dialogView.findViewById(R.id.addr));
                // A null address hides the text line; the position can still be sent.
                if (address == null) {
                    addrText.setVisibility(View.GONE);
                } else {
                    addrText.setText(address);
                    addrText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Set the location as a selected location
     */
    private void setLocation(LatLng position, String address) {
        selectedPosition = position;
        this.address = address;
        updateDialog();
    }

    private void handleLocation(Location location) {
        // A location was found, so the request must not time out any more
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        // Only latitude and longitude are kept; accuracy and time are dropped.
        reverseGeocode(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * @see GoogleMap.OnMarkerDragListener#onMarkerDrag(Marker)
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        // Nothing to do
    }


    /**
     * Look up the address of the marker's new position
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        // The selection follows the marker, and its address is looked up again and may turn null.
        reverseGeocode(marker.getPosition());
    }

    /**
     * Any geocoder failure is logged, and the position is still stored with a null address. Only
     * the first line of the first match is kept.
     */
    private void reverseGeocode(LatLng latLng) {
        List<android.location.Address> addressList = null;

        try {
            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            addressList = geocoder.getFromLocation(
                latLng.latitude, latLng.longitude, 1);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        String address = null;
        if (addressList != null && addressList.size() != 0) {
            address = addressList.get(0).getAddressLine(0);
        }
        setLocation(latLng, address);
    }

    /**
     * Static map of instances
     */
    private static HashMap instances = new HashMap();

    /**
     * Get an instance for the activity
     */
    public static LocationSharer getInstance(FragmentActivity context) {
        // One sharer per activity; later calls return the same object with its dialog, callback
        // and selection. Instances are created only here, so getInstance(activity) from inside
        // this class yields this object.
        if (instances.containsKey(context))
            return (LocationSharer) instances.get(context);
        LocationSharer ls = new LocationSharer(context);
        instances.put(context, ls);
        // Dropped when the activity is destroyed, so the map keeps no finished activity alive.
        context.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) instances.remove(context);
        });
        return ls;
    }

    /**
     * Start the location service
     */
    public LocationSharer startLocating() {

        // Clears the previous result so the dialog shows loading until a new location arrives.
        selectedPosition = null;
        address = null;
        if (map != null) {
            map.clear();
        }

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Criteria to check location
        Criteria locationCriteria = new Criteria();
        locationCriteria
            .setAccuracy(Criteria.ACCURACY_FINE);

        boolean gpsEnabled = false;

        try {
            // getBestProvider considers only enabled providers. Any exception here, such as a
            // missing permission, leaves gpsEnabled false and shows the settings prompt instead of
            // the dialog.
            locationManager.requestSingleUpdate(
                locationManager.getBestProvider(locationCriteria, true)
                , this, Looper.getMainLooper());
            // Only the GPS provider decides whether the dialog opens, even if the update went to
            // another provider.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            gpsEnabled = false;
            FlySafeHelper.logException(e);
        } catch (Exception e) {
            gpsEnabled = false;
            FlySafeHelper.logException(e);
        }

        if (!gpsEnabled) {
            // No dialog waits for it, so an update requested from another provider is removed.
            locationManager.removeUpdates(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(
                activity.getResources().getString(R.string.gps_network_not_enabled));
            builder.setPositiveButton(
                activity.getResources().getString(R.string.open_location_settings),
                (dialog, which) -> openLocationSettings(dialog, which));
            builder.show();

        } else {

            // The dialog and its view are built once and reused on later calls.
            if (dialog == null) {

                // Inflate a map view
                if (dialogView == null) {
                    dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_sendmyloc, null);
                }

                // Attach a listener for map ready
                SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.map);
                // The map fragment must be found in the activity; it is cast and used without a
                // check.
                mapFragment.getMapAsync(this);

                // Create a new dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.sendmylocation);
                builder.setView(dialogView);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> stopLocating(dialog, which));
                dialog = builder.show();

            } else {
                // selectedPosition was just cleared, so this updateDialog call changes nothing,
                // and the view is reset to loading below.
                dialog.show();
                updateDialog();
            }

            dialogView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.addr).setVisibility(View.GONE);
            dialogView.findViewById(R.id.send).setVisibility(View.GONE);

            // Set on every call, replacing the previous listener.
            dialogView.findViewById(R.id.send).setOnClickListener(v -> sendLocation(v));

            // Start the timeout
            handler = new Handler(Looper.getMainLooper());
            timeoutTask = () -> onTimeout();
            handler.postDelayed(timeoutTask, 1000L * 30L);
        }
        return this;
    }

    /**
     * Called on timeout
     */
    private void onTimeout() {

        // Stop updates
        locationManager.removeUpdates(LocationSharer.getInstance(activity));

        // Alert user
        FlySafeHelper.logMessage("Location request timeout");

        // The error dialog appears only while the location dialog is still showing; otherwise the
        // timeout ends silently. Retry reruns startLocating.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                FlySafeHelper.logException(e);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.unable_to_find_location);
            builder.setPositiveButton(R.string.tryagain, (dialog, which) -> retryLocating(dialog, which));
            try {
                builder.show();
            } catch (Exception e) {
                FlySafeHelper.logException(e);
            }
        }
    }

    /**
     * Called by dialog click to open location settings
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        // Locating is not restarted here; the user must start it again after changing settings.
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(myIntent);
    }

    /**
     * Called by dialog click to cancel send location
     */
    private void stopLocating(DialogInterface dialog, int which) {

        if (locationManager != null) {
            locationManager.removeUpdates(LocationSharer.getInstance(activity));
        }

        // The dialog is dismissed only when a timeout was scheduled, which happens only on the
        // path that created the dialog.
        if (handler != null) {
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                if (this.dialog != null) {
                    this.dialog.dismiss();
                }
            }
        }
    }

    /**
     * Called by dialog click to start location again
     */
    private void retryLocating(DialogInterface dialog, int which) {
        getInstance(activity).startLocating();
    }

    /**
     * Called by dialog click to send location
     */
    private void sendLocation(View v) {
        // Ignored until a position exists. The callback must be set beforehand, because it is
        // called without a null check.
        if (selectedPosition != null) {
            callback.onLocationSelected(selectedPosition, address);
            dialog.dismiss();
        }
    }


    /**
     * Constructor
     */
    private LocationSharer(FragmentActivity context) {
        this.activity = context;
    }


    /**
     * Set the callback for successfully locating
     */
    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }
}
