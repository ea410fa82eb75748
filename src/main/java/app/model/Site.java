package app.model;

import com.google.android.gms.maps.model.LatLng;

public class Site {

    public String xcgId, name, wind;
    public int flights, altitude;
    public com.google.android.gms.maps.model.Marker marker;
    public double average;

    public boolean windS, favorite, landing, visited, windNE, windE, windN, windNW, windSE, windW;
    public boolean windSW;

    public double longitude, latitude;

    /**
     * New sites start not visited, not a landing and not favorite; the other flags default to false.
     */
    public Site() {
        visited = false;
        landing = false;
        favorite = false;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }
}
