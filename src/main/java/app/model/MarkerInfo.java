/*
 * Plain holder for a map marker's data; toString shows only the position and needs it set.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

public class MarkerInfo {
    public String title, direction, id, time;
    public int severity;
    public LatLng position;
    public double gust, wind;

    @Override

    public String toString() {
        return position.toString();
    }
}
