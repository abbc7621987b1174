package pt.taltero.medikids;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.fragments.ChooseDrugFragment;
import pt.taltero.medikids.models.Child;

import pt.taltero.medikids.stubserver.StubServer;

/**
 * Base of the app's Robolectric tests: one server replacement per class loader on 127.0.0.1,
 * set as the app's server before MediKidConfig loads, and a wait that runs the main looper
 * while the app's AsyncTasks work on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final StubServer server = StubServer.start(0);

    static {
        System.setProperty("medikids.server.base_url", server.baseUrl());
        System.setProperty("medikids.server.child_img_url", server.childImageUrl());
    }

    /** MainActivity as the splash opens it, once its dashboard shows. */
    protected static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChooseDrugFragment);
        return main;
    }

    /** A child stored as AddKidFragment stores a new one, with the doses its weight gives. */
    protected static Child addChild(String name, float weight, int ageYears) {
        Child child = new Child(name, weight);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -ageYears);
        child.setBirthday(birthday.getTime());
        child.setSyncStatus(1);
        child.setIbuprofenoDosage(child.calcIbuprofenoDosage());
        child.setParacetamolDosage(child.calcParacetamolDosage());
        child.setActive(1);
        child.setPhotoPath("");
        child.set_syncID(MediKidConfig.generateUUID());
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.createChild(child);
        db.closeDB();
        return child;
    }

    /** A red picture saved in the photos folder and set as the child's photo (not yet stored). */
    protected static void giveRedPhoto(Child child) throws IOException {
        File photos = new File(MediKidConfig.getImageRootPath(RuntimeEnvironment.getApplication()));
        photos.mkdirs();
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(photos, "Photo-1.jpg"))) {
            red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        child.setPhotoPath("Photo-1.jpg");
    }

    protected static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60;
    }

    protected static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits for a screen of this class in content_frame, with its view, and returns it. */
    protected static <T extends Fragment> T onTop(MainActivity main, Class<T> type) {
        waitFor(type.getSimpleName() + " on top", () -> type.isInstance(top(main)) && top(main).getView() != null);
        return type.cast(top(main));
    }

    protected static void drawer(MainActivity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.listview_drawer)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog (DialogInterface.BUTTON_POSITIVE, ...), an AppCompat or a platform one. */
    protected static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest list dialog. */
    protected static void choose(int item) {
        dialog().getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
