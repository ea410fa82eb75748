// Stand-in for Places SDK for Android (com.google.android.libraries.places:places) Place: only its
// viewport.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLngBounds;

public abstract class Place {

    public abstract LatLngBounds getViewport();

    public enum Field {
        ID, NAME, VIEWPORT
    }
}
