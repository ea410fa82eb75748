package app.model;

import com.google.android.gms.maps.model.LatLng;

public class MarkerInfo {
    public String title, snippet, color, iconUrl;
    public int zIndex;
    public LatLng position;
    public double longitudeSpan, latitudeSpan;

    /**
     * position must be set before toString is called.
     */
    @Override

    public String toString() {
        return position.toString();
    }
}
