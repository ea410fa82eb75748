// Stand-in for Google Maps (com.google.android.gms:play-services-maps) Polygon: only the type of
// the polygon-click argument; nothing in the project adds polygons.
package com.google.android.gms.maps.model;

public final class Polygon {

    private Object tag;

    public Object getTag() {
        return tag;
    }
}
