package app.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.MapSettingsActivity;
import com.rentatec.xcglobesites.activity.SiteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotI6Test {
    static void shot(Activity a, String f) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/i6-" + f + ".png"));
    }
    @Test
    public void shots() throws Exception {
        MainActivity main = MapTrackFragmentTest.startMap("Shot", 46.5f, 10f, 5f).get();
        MapTrackFragmentTest.marker(MapTrackFragmentTest.map(main), "Fiesch landing");
        shot(main, "map");
        shadowOf(main).clickMenuItem(R.id.mapsetting);
        shot(Robolectric.buildActivity(MapSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get(), "settings");
        SiteActivity s = Robolectric.buildActivity(SiteActivity.class, new Intent(main, SiteActivity.class).putExtra("sid", "1001")).setup().get();
        ServerFixture.idleUntil(() -> "Fiesch Kuehboden".contentEquals(s.getTitle()));
        shot(s, "site");
    }
}
