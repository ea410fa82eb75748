// Stand-in for Google Maps (com.google.android.gms:play-services-maps) CameraUpdate: a camera
// change, applied by GoogleMap.moveCamera/animateCamera to the current camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLng target;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds) {
        this.position = position;
        this.target = target;
        this.bounds = bounds;
    }

    /** A whole position, a new target keeping zoom, tilt and bearing, or bounds to fit. */
    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
        }
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        // Unlike the library, zoom comes from the degree span, not the map's pixel size: a
        // 45-degree span gives log2(360/45) = 3.
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        return new CameraPosition(center, GoogleMap.zoomForSpan(span), 0f, 0f);
    }
}
