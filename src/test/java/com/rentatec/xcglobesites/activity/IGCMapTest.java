package com.rentatec.xcglobesites.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.chat.IgcParser;
import gpx.GpxParser;
import gpxmodel.GpxSegment;
import gpxmodel.GpxTrackPoint;

@RunWith(RobolectricTestRunner.class)
public class IGCMapTest {

    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<wpt lat=\"1\" lon=\"1\"/><trk><name>t</name>"
            + "<trkseg><trkpt lat=\"45.8125\" lon=\"6.2450\"><ele>1250.4</ele><time>2021-07-03T12:00:00Z</time></trkpt>"
            + "<trkpt lat=\"45.8200\" lon=\"6.2600\"><ele>1400</ele><time>2021-07-03T14:10:30+02:00</time></trkpt></trkseg>"
            + "<trkseg><trkpt lat=\"45.8300\" lon=\"6.2800\"><ele>900</ele><time>2021-07-03T12:40:00.500Z</time></trkpt></trkseg>"
            + "</trk></gpx>";

    /** The preview as the upload dialog's "previewmap" button opens it (data = the file's URI); returns its map. */
    private GoogleMap preview(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.writeString(f.toPath(), text);
        IGCMap map = Robolectric.buildActivity(IGCMap.class,
                new Intent(RuntimeEnvironment.getApplication(), IGCMap.class).setData(Uri.fromFile(f))).setup().get();
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, m[0].getMarkers().size());
        shadowOf(map).clickMenuItem(R.id.info);
        shadowOf(Looper.getMainLooper()).idle();
        info = ShadowDialog.getLatestDialog();
        return m[0];
    }

    private android.app.Dialog info;

    private String info(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void previewsIgcTrackWithInfoAndNearestSite() throws Exception {
        GoogleMap map = preview("flight.igc", ServerFixture.igc("030721", 46.413, 8.117, 60));
        assertEquals(60, map.getPolylines().get(0).getPoints().size());
        assertEquals(46.413, map.getMarkers().get(0).getPosition().latitude, 1e-5);
        assertEquals("Fiesch Kuehboden", info(R.id.site));
        assertEquals("1500m", info(R.id.talt));
        assertEquals("2090m", info(R.id.maxalt));
        assertEquals("00:09", info(R.id.duration));
        assertEquals("30.2 km/h", info(R.id.avgspeed));
    }

    @Test
    public void previewsGpxSegmentsWithInfoAndNearestSite() throws Exception {
        GoogleMap map = preview("walk.GPX", GPX);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals(1, map.getPolylines().get(1).getPoints().size());
        assertEquals(new LatLng(45.83, 6.28), map.getMarkers().get(1).getPosition());
        assertEquals("Annecy Col de la Forclaz", info(R.id.site));
        assertEquals("900m", info(R.id.lalt));
        assertEquals("00:40", info(R.id.duration));
    }

    @Test
    public void igcParserReadsHemispheresAndSeconds() {
        String south = "B1234564612345S00712345WA0100001234";
        IgcParser p = new IgcParser("x", new ByteArrayInputStream(("HFDTEDATE:030721,01\r\n" + south).getBytes()));
        assertEquals(-46.20575, p.parseLatitude(south), 1e-9);
        assertEquals(-7.20575, p.parseLongitude(south), 1e-9);
        assertEquals(46.20575, p.parseLatitude(south.replace('S', 'N')), 1e-9);
        assertEquals(1625315696000L, p.parseTimestamp(south)); // 2021-07-03 12:34:56 UTC
        assertEquals(1234, p.parseIntField(south));
    }

    @Test
    public void gpxParserReadsTracksOnly() throws Exception {
        GpxSegment first = new GpxParser().parse(new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)))
                .getTracks().get(0).getSegments().get(0);
        GpxTrackPoint b = (GpxTrackPoint) first.getPoints().get(1);
        assertEquals(1250.4, first.getPoints().get(0).getElevation(), 1e-9);
        assertEquals(6.26, b.getLongitude(), 1e-9);
        // 14:10:30 at +02:00 is 12:10:30 UTC
        assertEquals(1625314230000L, b.getTimeStamp().getMillis());
    }
}
