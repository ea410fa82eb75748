// Stand-in for Google Maps (com.google.android.gms:play-services-maps) BitmapDescriptor: a marker
// image; nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
