/*
 * Checks that the file-list adapter lists local track files newest first and decorates each row
 * from the upload record whose file name matches it. The test writes four files whose modification
 * times are one minute apart, then loads the directory and sorts it. It then feeds a JSON array of
 * upload results through loadCache. Finally it inflates every row and checks the status text,
 * icon, background colour, tag and loading spinner.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatec.xcglobesites.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IgcFileAdapterTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds one upload record. The "/sd/" prefix means these paths differ from where the files
     * were written, yet the rows still pick the records up, so rows are matched by file name only.
     * The site, distance and duration are the same for every record.
     */
    private static JSONObject up(String file, int done, String fid, String error) throws Exception {
        return new JSONObject().put("filename", "/sd/" + file).put("done", done).put("fid", fid).put("privacy", "private")
                .put("error", error).put("sname", "Fiesch").put("km", "42").put("duration", 5400);
    }

    @Test
    public void rowsShowUploadStateNewestFirst() throws Exception {
        String[] names = {"new.gpx", "failed.igc", "overlap.igc", "Processing.IGC"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(ctx.getFilesDir(), names[i]);
            Files.writeString(f.toPath(), "B" + i);
            // Index 0 gets the newest timestamp and each later name is 60 s older, so after
            // sortByDate the rows come back in the same order as the names array.
            f.setLastModified(1_600_000_000_000L - i * 60000L);
        }
        IgcFileAdapter adapter = new IgcFileAdapter(ctx);
        adapter.loadDirectories();
        adapter.sortByDate();
        // The records are a still-processing upload (done 0, named in lower case although the file
        // is "Processing.IGC"), a finished upload with a flight id and a warning, and a finished
        // upload with no flight id but an error. "new.gpx" has no record.
        adapter.loadCache(new JSONArray().put(up("processing.igc", 0, "", "")).put(up("overlap.igc", 1, "12", "overlaps flight 11"))
                .put(up("failed.igc", 1, "", "no valid fixes")));

        View[] rows = new View[names.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = adapter.getView(i, null, new FrameLayout(ctx));
            assertEquals(names[i], ((TextView) rows[i].findViewById(R.id.filename)).getText());
        }
        // A file with no upload record hides its status line.
        assertEquals(View.GONE, status(rows[0]).getVisibility());
        assertEquals("no valid fixes", status(rows[1]).getText().toString());
        assertEquals(R.drawable.ic_error_black_24dp, icon(rows[1]));
        assertEquals(ctx.getColor(R.color.red200), background(rows[1]));
        // 5400 s is shown as 01:30 and "42" gets a "km" suffix. The site, distance and time are
        // joined by bullets, and the error text follows them.
        assertEquals("Fiesch • 42km • 01:30 overlaps flight 11", status(rows[2]).getText().toString());
        assertEquals(ctx.getColor(R.color.orange200), background(rows[2]));
        assertEquals(R.drawable.ic_lock_black_24dp, icon(rows[2]));
        // The flight id of a finished upload is kept as the row's tag.
        assertEquals("12", rows[2].getTag());
        // Row 3's record has done 0, so its spinner shows although the record's name differs in
        // case from the file's.
        assertEquals(View.VISIBLE, rows[3].findViewById(R.id.loading).getVisibility());
    }

    private static TextView status(View row) {
        return row.findViewById(R.id.status);
    }

    private static int icon(View row) {
        // Robolectric's shadow records the resource id the drawable was created from, so icons are
        // compared by id rather than by pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.ico)).getDrawable()).getCreatedFromResId();
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }
}
