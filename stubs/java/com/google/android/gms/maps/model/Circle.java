// Stand-in for Google Maps (com.google.android.gms:play-services-maps) Circle: centre and radius.
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng center;
    private double radius;

    /** Made by the GoogleMap stand-in. */
    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
