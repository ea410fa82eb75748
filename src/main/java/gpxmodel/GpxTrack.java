/*
 * Holds a track's list of segments as the parser built it, without copying it.
 */
package gpxmodel;

import java.util.List;

/**
 * A GPX track (trk): its segments in file order.
 */
public class GpxTrack {
    private final List<GpxSegment> segments;

    public GpxTrack(List<GpxSegment> segments) {
        this.segments = segments;
    }

    public List<GpxSegment> getSegments() {
        return segments;
    }
}
