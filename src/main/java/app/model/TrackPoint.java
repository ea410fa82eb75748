/*
 * One recorded fix: map position, altitude, and time in milliseconds as Flight.computeSummary
 * treats it.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

public class TrackPoint {
    public long time;
    public LatLng position;
    public int altitude;

    public TrackPoint(LatLng pos, int alt, long time) {
        this.time = time;
        this.position = pos;
        this.altitude = alt;
    }
}
