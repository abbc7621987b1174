package pt.taltero.medikids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.fragments.ChooseDrugFragment;
import pt.taltero.mvtracking.MVTracking;
import pt.taltero.mvtracking.Util;

/** Helpers for the jobs that go through the server replacement: app users, phones, screens and dialogs. */
abstract class ServerJobTest extends AppTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers this phone, as the splash does, under a device id of its own; gives the app user id. */
    static String register(String device) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("app_user_id", "0").commit();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        MVTracking.getInstance(app()).register_user(app(), MediKidConfig.getMVTrackingRegister());
        waitFor("the app user id", () -> !Util.getUserAppId(app()).equals("0"));
        return Util.getUserAppId(app());
    }

    /** Puts this phone's local data (databases, photos) aside under {@code away} and brings back {@code back}'s, if any. */
    static void switchPhone(String away, String back) throws IOException {
        for (File dir : new File[]{app().getDatabasePath("x").getParentFile(), new File(MediKidConfig.getImageRootPath(app()))}) {
            dir.mkdirs();
            Files.move(dir.toPath(), new File(dir + "." + away).toPath());
            File saved = new File(dir + "." + back);
            if (saved.exists()) Files.move(saved.toPath(), dir.toPath());
        }
    }

    static <T> T read(Function<DatabaseHelper, T> query) {
        DatabaseHelper db = new DatabaseHelper(app());
        try {
            return query.apply(db);
        } finally {
            db.closeDB();
        }
    }

    /** The names on the dashboard's child cards, in their order. */
    static List<String> dashboard(MainActivity main) {
        RecyclerView rv = cards(main);
        List<String> names = new ArrayList<>();
        for (int i = 2; i < rv.getAdapter().getItemCount(); i++) {
            TextView name = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_child_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The dashboard's cards, laid out. */
    static RecyclerView cards(MainActivity main) {
        RecyclerView rv = onTop(main, ChooseDrugFragment.class).getView().findViewById(R.id.recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /** Types into the latest dialog's own text field and presses OK. */
    static void answer(String text) {
        ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The user taps, and goes back before the request that the tap sends gets its reply. */
    static void replyAfterBack(MainActivity main, Runnable tap) {
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        try {
            tap.run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        main.getSupportFragmentManager().popBackStackImmediate();
        requests.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
