// Stand-in for Google Maps (com.google.android.gms:play-services-maps) TileOverlay: an overlay on
// the map until removed; z-index, transparency and visibility are taken and dropped.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> map;

    /** Made by the GoogleMap stand-in; map is its list of tile overlays. */
    public TileOverlay(List<TileOverlay> map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public void setZIndex(float zIndex) {
    }

    public void setTransparency(float transparency) {
    }

    public void setVisible(boolean visible) {
    }
}
