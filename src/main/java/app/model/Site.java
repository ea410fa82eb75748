package app.model;

import com.google.android.gms.maps.model.LatLng;

public class Site {

    public String name, country, notes;
    public int elevation, radius;
    public com.google.android.gms.maps.model.Marker source;
    public double altitudeOffset;

    public boolean hasLaunch, favorite, active, visible, hasLanding, hasMap, hasPhoto, hasTrack, hasRoute, hasWind;
    public boolean hasBounds;

    public double longitude, latitude;

    /**
     * New sites start hidden, inactive and not favorite; the other flags default to false.
     */
    public Site() {
        visible = false;
        active = false;
        favorite = false;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }
}
