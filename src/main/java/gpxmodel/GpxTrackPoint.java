/*
 * Marks a point read from a trkpt; it adds nothing to GpxPoint.
 */
package gpxmodel;

/**
 * A point of a track segment (trkpt).
 */
public class GpxTrackPoint extends GpxPoint {

    public GpxTrackPoint(double latitude, double longitude, Double elevation, GpxTime timeStamp) {
        super(latitude, longitude, elevation, timeStamp);
    }
}
