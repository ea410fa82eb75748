// Stand-in for Google Maps (com.google.android.gms:play-services-maps) Polyline: its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> map;

    /** Made by the GoogleMap stand-in; map is its list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        points = new ArrayList<>(options.points);
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }

    public void setZIndex(float zIndex) {
    }
}
