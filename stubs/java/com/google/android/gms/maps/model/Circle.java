// Stand-in for Google Maps (com.google.android.gms:play-services-maps) Circle: nothing is drawn, so
// centre and radius are taken and dropped.
package com.google.android.gms.maps.model;

public final class Circle {

    public void setCenter(LatLng center) {
    }

    public void setRadius(double radius) {
    }
}
