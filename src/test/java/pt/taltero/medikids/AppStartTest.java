/*
 * Launches SplashScreenActivity against the stub server that AppTest starts. It polls with waitFor
 * until the splash has started MainActivity, finished itself and stored an app user id other than
 * "0". It then builds MainActivity from that intent and waits until ChooseDrugFragment fills
 * content_frame. screenshot renders an activity's decor view to a PNG file.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.fragments.ChooseDrugFragment;

/**
 * The app's start, as the launcher does it: the splash fetches its init data, registers the
 * device, syncs and opens MainActivity with the dashboard. The README's start command runs this
 * class; it prints the app's log and writes a screenshot of each screen under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {

    @Test
    public void launcherReachesDashboard() throws IOException {
        ShadowLog.stream = System.out;
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        screenshot(splash.get(), "1-splash");

        // A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent it returns, so it must be kept on the first hit.
        Intent[] next = new Intent[1];
        waitFor("MainActivity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // "0" counts as no id yet. Registration can still be running when MainActivity is started,
        // so it gets its own wait.
        waitFor("the app user id", () -> !pt.taltero.mvtracking.Util.getUserAppId(splash.get()).equals("0"));

        // Robolectric does not launch started activities, so MainActivity is built here from the
        // splash's intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChooseDrugFragment);
        screenshot(main, "2-dashboard");
    }

    static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view can be 0 by 0, and createBitmap rejects zero sizes, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, which is fine here.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
