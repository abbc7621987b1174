package pt.taltero.medikids;

import static org.robolectric.Shadows.shadowOf;


import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.fragments.KidProfileEditFragment;
import pt.taltero.medikids.fragments.KidProfileFragment;

/** Steps a user takes on the app's screens, shared by the job tests of this package. */
abstract class ScreenSteps extends AppTest {

    /** Each test is its own registered app user, as the splash stores it, so the server's children of other tests stay apart. */
    @Before
    public void registeredUser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("app_user_id", "" + (100000 + (System.nanoTime() & 0xfffffff))).commit();
    }

    /** MainActivity on its dashboard once the sync it starts is done, so its reply no longer lands on what the test changes. */
    static MainActivity startMainSynced() {
        MainActivity main = startMain();
        SharedPreferences prefs = main.getSharedPreferences(MediKidConfig.SETTING_FILE, 0);
        waitFor("the start's sync", () -> prefs.getLong(MediKidConfig.SETTING_LAST_SYNC_DATE, 0) > 0);
        return main;
    }

    /** The dashboard cell at this adapter position, laid out. */
    static View cell(MainActivity main, int position) {
        RecyclerView rv = main.findViewById(R.id.recycler_view);
        waitFor("dashboard cell " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** From the dashboard: the first child's card, then the profile's edit menu. */
    static KidProfileEditFragment openEditor(MainActivity main) {
        cell(main, 2).performClick();
        onTop(main, KidProfileFragment.class);
        shadowOf(main).clickMenuItem(R.id.edit_kid_ab_btn);
        return onTop(main, KidProfileEditFragment.class);
    }

    /** The profile editor's tab fragment of this class, once its pager made it. */
    static <T extends Fragment> T tab(KidProfileEditFragment editor, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName() + " tab", () -> {
            for (Fragment f : editor.getChildFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
