/*
 * Receives the chosen point and its address, which may be null.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;

public interface LocationCallback {
    void onLocationSelected(LatLng location, String address);
}
