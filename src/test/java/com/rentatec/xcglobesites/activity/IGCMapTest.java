/*
 * Checks the track preview screen. A track file is written into the app's files directory and
 * opened in IGCMap through an intent whose data is its file URI. The test then reads the map's
 * polylines and markers and the fields of the info dialog. The preview helper fills the shared map
 * and info fields, so every test that reads them must call it first. One test cuts a GPX file
 * short to check that the loading dialog closes when the parse fails, and the last test drives
 * IgcParser directly on a single B record in the southern and western hemispheres.
 */
package com.rentatec.xcglobesites.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import java.nio.file.Files;

import app.chat.IgcParser;

@RunWith(RobolectricTestRunner.class)
public class IGCMapTest {

    /**
     * Two track segments and one waypoint. The preview draws one polyline per segment and still
     * has exactly two markers, so the waypoint gets no marker of its own.
     */
    private static final String GPX = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"1\" lon=\"1\"/><trk>"
            + "<trkseg><trkpt lat=\"45.8125\" lon=\"6.2450\"><ele>1250.4</ele><time>2021-07-03T12:00:00Z</time></trkpt>"
            + "<trkpt lat=\"45.82\" lon=\"6.26\"><ele>1400</ele><time>2021-07-03T12:10:30Z</time></trkpt></trkseg>"
            + "<trkseg><trkpt lat=\"45.83\" lon=\"6.28\"><ele>900</ele><time>2021-07-03T14:40:00.500+02:00</time></trkpt></trkseg></trk></gpx>";

    /**
     * Set only by the getMapAsync callback in preview, once the main looper has run it.
     */
    private GoogleMap map;
    /**
     * The latest dialog after the info menu click; info(id) reads its views.
     */
    private Dialog info;

    /** The preview as the upload dialog's "previewmap" opens it (data = the file's URI), then its menu "info". */
    private void preview(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.writeString(f.toPath(), text);
        IGCMap a = Robolectric.buildActivity(IGCMap.class,
                new Intent(RuntimeEnvironment.getApplication(), IGCMap.class).setData(Uri.fromFile(f))).setup().get();
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Idling runs the activity's pending work and the map callback. Without it, map is still
        // null and the marker check throws.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, map.getMarkers().size());
        // Clicked only after the map is ready, then idled again so the dialog is showing before
        // getLatestDialog picks it up.
        shadowOf(a).clickMenuItem(R.id.info);
        shadowOf(Looper.getMainLooper()).idle();
        info = ShadowDialog.getLatestDialog();
    }

    private String info(int id) {
        // Throws if the dialog has no view with that id or the view is not a TextView.
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void previewsIgcTrackWithInfoAndNearestSite() throws Exception {
        // 60 fixes give a polyline of 60 points, and the first marker sits at the latitude the
        // track starts from.
        preview("flight.igc", ServerFixture.igc("030721", 46.413, 8.117, 60));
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
        preview("walk.GPX", GPX);
        // The first segment's two points and the second segment's single point are drawn as
        // separate polylines. The elevation 1250.4 is shown as 1250m.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals(new LatLng(45.82, 6.26), map.getPolylines().get(0).getPoints().get(1));
        assertEquals(1, map.getPolylines().get(1).getPoints().size());
        assertEquals(new LatLng(45.83, 6.28), map.getMarkers().get(1).getPosition());
        assertEquals("Annecy Col de la Forclaz", info(R.id.site));
        assertEquals("1250m", info(R.id.talt));
        assertEquals("900m", info(R.id.lalt));
        // The first fix is at 12:00:00Z and the last at 14:40:00.5+02:00, which is 12:40:00.5Z, so
        // the track lasts 40 minutes.
        assertEquals("00:40", info(R.id.duration)); // the last fix's time is given at +02:00
    }

    @Test
    public void aTrackThatCannotBeReadClosesTheLoadingDialog() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cut.gpx");
        // Keeps only the first 150 characters, so the XML is left unterminated and the parse
        // fails.
        Files.writeString(f.toPath(), GPX.substring(0, 150));
        Robolectric.buildActivity(IGCMap.class, new Intent(RuntimeEnvironment.getApplication(), IGCMap.class).setData(Uri.fromFile(f))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the loading dialog, and it must be closed even though no track was
        // drawn.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void igcParserReadsHemispheresAndSeconds() {
        // In this B record the latitude is degrees followed by minutes times 1000. So 46 and 12345
        // give 46 + 12.345/60 = 46.20575, negated for S. The longitude 007 and 12345 with W gives
        // -7.20575.
        String south = "B1234564612345S00712345WA0100001234";
        IgcParser p = new IgcParser("x", new ByteArrayInputStream(("HFDTEDATE:030721,01\n" + south).getBytes()));
        assertEquals(-46.20575, p.parseLatitude(south), 1e-9);
        assertEquals(-7.20575, p.parseLongitude(south), 1e-9);
        // The day comes from the HFDTE header given to the constructor, so the record's timestamp
        // depends on that header as well as on the record's own time field.
        assertEquals(1625315696000L, p.parseTimestamp(south)); // 2021-07-03 12:34:56 UTC
    }
}
