/*
 * Immutable holder of one point's values, which GpxParser fills from lat, lon, ele and time.
 */
package gpxmodel;

/**
 * A GPX point: position in degrees, elevation in metres (null if the file has none) and time
 * (null if the file has none).
 */
public class GpxPoint {
    private final double latitude;
    private final double longitude;
    /**
     * Boxed so that a point without ele can be told apart from an elevation of 0.
     */
    private final Double elevation;
    private final GpxTime timeStamp;

    public GpxPoint(double latitude, double longitude, Double elevation, GpxTime timeStamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.timeStamp = timeStamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public GpxTime getTimeStamp() {
        return timeStamp;
    }
}
