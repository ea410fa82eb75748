// Stand-in for Google Maps (com.google.android.gms:play-services-maps) VisibleRegion: only the
// bounds of what the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
