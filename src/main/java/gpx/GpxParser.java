/*
 * Walks a GPX document with an XmlPullParser and builds tracks from trk, trkseg and trkpt elements
 * as their end tags arrive. The segments and points lists double as state: each is non-null only
 * while its element is open, so elements outside the expected nesting are skipped. The stream is
 * always closed, also when parsing fails.
 */
package gpx;

import android.util.Xml;

import gpxmodel.GpxData;
import gpxmodel.GpxPoint;
import gpxmodel.GpxSegment;
import gpxmodel.GpxTime;
import gpxmodel.GpxTrack;
import gpxmodel.GpxTrackPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tracks of a GPX 1.0 or 1.1 file: trk -> trkseg -> trkpt with lat, lon, ele and time.
 * Waypoints, routes and metadata are skipped.
 */
public class GpxParser {

    public GpxData parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);

            List<GpxTrack> tracks = new ArrayList<>();
            List<GpxSegment> segments = null;
            List<GpxPoint> points = null;
            // the trkpt being read: its position, then ele and time from its children
            boolean inPoint = false;
            double lat = 0;
            double lon = 0;
            Double ele = null;
            GpxTime time = null;

            // name is only compared for start and end tags; for other events it is not used.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (name.equals("trk")) {
                        segments = new ArrayList<>();
                    } else if (name.equals("trkseg") && segments != null) {
                        points = new ArrayList<>();
                    } else if (name.equals("trkpt") && points != null) {
                        inPoint = true;
                        // lat and lon are required; a missing attribute makes parseDouble throw
                        // and ends the whole parse.
                        lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                        lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                        // Reset for every point, so a trkpt without ele or time gets null rather
                        // than the previous point's value.
                        ele = null;
                        time = null;
                    } else if (name.equals("ele") && inPoint) {
                        // Only children of an open trkpt count, so a time in the metadata is
                        // ignored. nextText moves on to the element's end tag, so the loop never
                        // sees that END_TAG.
                        ele = Double.valueOf(parser.nextText().trim());
                    } else if (name.equals("time") && inPoint) {
                        time = GpxTime.parse(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (name.equals("trkpt") && inPoint) {
                        // The point is added at its end tag, after ele and time have been read.
                        points.add(new GpxTrackPoint(lat, lon, ele, time));
                        inPoint = false;
                    } else if (name.equals("trkseg") && points != null) {
                        segments.add(new GpxSegment(points));
                        points = null;
                    } else if (name.equals("trk") && segments != null) {
                        tracks.add(new GpxTrack(segments));
                        segments = null;
                    }
                }
            }
            // A file without tracks gives an empty list, never null.
            return new GpxData(tracks);
        } finally {
            in.close();
        }
    }
}
