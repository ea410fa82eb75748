package app.social;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.ServerFixture;
import com.rentatec.xcglobesites.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileShotI13Test {
    static void shot(android.app.Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/i13-" + name + ".png"));
    }

    @Test
    public void shots() throws Exception {
        JSONObject me = ServerFixture.signIn(RuntimeEnvironment.getApplication(), "Greta");
        ServerFixture.upload(me, "a.igc", ServerFixture.igc("010623", 46.4, 8.1, 300), Map.of());
        ServerFixture.upload(me, "b.igc", ServerFixture.igc("020624", 46.4, 8.1, 200), Map.of());
        ServerFixture.upload(me, "c.igc", ServerFixture.igc("030624", 46.4, 8.1, 100), Map.of());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(R.id.nav_profile));
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.findViewById(R.id.seasons_table);
        ServerFixture.idleUntil(() -> ((android.view.ViewGroup) root).getChildCount() > 0);
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();

        android.widget.ImageView pic = main.findViewById(R.id.pic);
        System.out.println("PIC before " + pic.getDrawable()+ " " + ((android.graphics.drawable.BitmapDrawable) pic.getDrawable()).getBitmap().getWidth()+"x"+((android.graphics.drawable.BitmapDrawable) pic.getDrawable()).getBitmap().getHeight());
        main.findViewById(R.id.newphoto).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("PICK " + pick.requestCode + " " + pick.intent);
        Bitmap red = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        android.net.Uri uri = android.net.Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        System.out.println("URI " + uri + " " + main.getContentResolver().getType(uri));
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
        String url = "https://skytrack.example/image/profile/" + me.getString("uid") + "/";
        ServerFixture.idleUntil(() -> { try { return java.util.Arrays.equals(png.toByteArray(), new java.net.URL(url).openStream().readAllBytes()); } catch (Exception e) { return false; } });
        for (int i = 0; i < 50; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        android.graphics.drawable.Drawable d = pic.getDrawable();
        System.out.println("PIC after " + d + " " + (d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth()+"x"+((android.graphics.drawable.BitmapDrawable) d).getBitmap().getHeight() : ""));
    }
}
