/*
 * Live track on the map: startTime is in epoch seconds, so elapsedSeconds subtracts it from the
 * current time in seconds, and a start 90 s ago gives 90.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Track {
    public String name;
    public LatLng lastPosition;
    public int startTime;
    public double speed;
    public int interval;
    public int count;

    public ArrayList points;

    public com.google.android.gms.maps.model.Polyline polyline;
    public com.google.android.gms.maps.model.Marker marker;

    public Track(String name) {
        this.name = name;
    }

    public long elapsedSeconds() {
        return System.currentTimeMillis() / 1000 - startTime;
    }
}
