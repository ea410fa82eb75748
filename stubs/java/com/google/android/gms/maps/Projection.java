// Stand-in for Google Maps (com.google.android.gms:play-services-maps) Projection: the visible
// region is worked out from the map's camera (see GoogleMap.visibleBounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(map.visibleBounds());
    }
}
