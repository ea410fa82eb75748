/*
 * Holds the parser's list of tracks as given, without copying it.
 */
package gpxmodel;

import java.util.List;

/**
 * A parsed GPX file: its tracks in file order.
 */
public class GpxData {
    private final List<GpxTrack> tracks;

    public GpxData(List<GpxTrack> tracks) {
        this.tracks = tracks;
    }

    public List<GpxTrack> getTracks() {
        return tracks;
    }
}
