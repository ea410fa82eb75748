// Stand-in for the Android launcher (the host's part of starting the app): starts the server
// stand-in, creates the Application and opens the app's launcher activity (or -Dstart.activity)
// under Robolectric, follows the activities the app itself starts, then prints the texts on screen
// and saves the screen to target/screen.png. With -Dstart.email (and -Dstart.name) it types that
// account into the sign-in stand-in's screen when the app asks for a sign-in, as a user would.
// Run it with: mvn -B test -Dtest=AppLauncher  (see README).
package standin.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.StandInServer;

/**
 * The walk opens the start activity and then, up to ten times, lets the main looper run, answers a
 * sign-in request if one is made, and opens the next recorded start. The last screen reached is
 * printed and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StandInServer.ensureStarted();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        String start = System.getProperty("start.activity", "");
        if (start.isEmpty()) {
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            start = launcher.activityInfo.name;
        }
        intent.setClassName(pkg, start);
        Activity shown = open(intent);
        // The walk stops after ten screens, or at a start with no component or of another package;
        // such a screen is never opened.
        for (int step = 0; step < 10; step++) {
            settle();
            ShadowActivity shadow = shadowOf(shown);
            if (System.getProperty("start.email") != null && shown.getClass().getSimpleName().equals("LoginActivity")) {
                // the user taps "Sign in" and answers the sign-in screen
                shown.findViewById(shown.getResources().getIdentifier("sign_in_button", "id", pkg)).performClick();
                ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
                shadow.getNextStartedActivity();
                shadow.receiveResult(request.intent, Activity.RESULT_OK, signIn(request.intent));
                settle();
            }
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            Intent next = forResult != null ? forResult.intent : shadow.getNextStartedActivity();
            // an intent may be recorded twice: the screen already shown is not opened again
            while (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(shown.getClass().getName())) {
                next = shadow.getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null || !pkg.equals(next.getComponent().getPackageName())) {
                break;
            }
            shown = open(next);
        }
        settle();
        View root = shown.getWindow().getDecorView();
        System.out.println("=== " + shown.getClass().getName() + ": " + shown.getTitle());
        printTexts(root);
        // The decor view must already be laid out, since createBitmap throws on a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen saved to " + png.getAbsolutePath());
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // The sign-in stand-in's screen, filled in as a user would, and its answer.
    private static Intent signIn(Intent request) throws Exception {
        Activity screen = open(request);
        ((EditText) screen.findViewById(android.R.id.text1)).setText(System.getProperty("start.email"));
        ((EditText) screen.findViewById(android.R.id.text2)).setText(System.getProperty("start.name", "Pilot"));
        screen.findViewById(android.R.id.button1).performClick();
        return shadowOf(screen).getResultIntent();
    }

    // The app's requests answer on other threads: let the main looper run a while.
    private static void settle() throws InterruptedException {
        // Each settle lasts at least 2 s (40 × 50 ms), so answers slower than that are not seen.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
