// Stand-in for Google Maps (com.google.android.gms:play-services-maps) TileOverlayOptions: the
// stand-in map fetches no tiles, so the provider and fade-in are taken and dropped.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        return this;
    }
}
