/*
 * Holds a segment's list of points as the parser built it, without copying it.
 */
package gpxmodel;

import java.util.List;

/**
 * A GPX track segment (trkseg): its points in file order.
 */
public class GpxSegment {
    private final List<GpxPoint> points;

    public GpxSegment(List<GpxPoint> points) {
        this.points = points;
    }

    public List<GpxPoint> getPoints() {
        return points;
    }
}
