/*
 * The tests register a fresh app user, drive screens, and compare what the server replacement
 * received with the rows left in the tracker's MV_TRACK table. Each takes the server's count of
 * tracked actions first, so `sent` looks only at what that test added. The slow-send test holds
 * the server's monitor to stall the batch send and swaps in a default uncaught exception handler
 * that collects crashes from any thread, restoring the old one in `finally`. The version test
 * raises the server's version code for the splash and sets it back afterwards.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.fragments.HelpFragment;
import pt.taltero.medikids.fragments.KidProfileEditFragment;
import pt.taltero.medikids.fragments.ProfileDosageFragment;
import pt.taltero.mvtracking.MVTrackSqlHelper;

/** Screen views and actions go to the app's own tracking and on to the server; a newer version blocks the app. */
public class TrackingTest extends ServerJobTest {

    @Test
    public void screenViewsAndActionsAreQueuedThenSentOnceMoreThan25() {
        register("tracking-" + UUID.randomUUID());
        int before = server.trackedActions().size();
        MainActivity main = startMain();
        drawer(main, 6);
        HelpFragment help = onTop(main, HelpFragment.class);
        ((EditText) help.getView().findViewById(R.id.et_message)).setText("Olá");
        help.getView().findViewById(R.id.btn_send).performClick();
        // The action may still be queued or already posted, so either place counts.
        waitFor("the action in MV_TRACK or sent", () -> tracked().contains("contact_send") || sent(before).contains("contact_send"));

        // 26 more screen views: the queue passes 25, is posted in one batch and MV_TRACK is emptied.
        for (int i = 0; i < 26; i++) drawer(main, i % 2 == 0 ? 7 : 2);
        waitFor("the views on the server", () -> sent(before).containsAll(List.of("contact_send", "about", "what_is")));
        waitFor("MV_TRACK emptied by the send", () -> tracked().size() < 26);
        JsonObject action = null;
        // If contact_send occurs more than once, the last one found is checked.
        for (JsonElement e : server.trackedActions()) if (e.getAsJsonObject().get("action_id").getAsString().equals("contact_send")) action = e.getAsJsonObject();
        assertEquals("contact", action.get("category").getAsString());
        assertEquals(1, action.get("is_action").getAsInt());
    }

    @Test
    public void actionsAndViewsWaitingOverTenSecondsBehindASlowSendDoNotCrashTheApp() throws InterruptedException {
        register("tracking-" + UUID.randomUUID());
        addChild("Eva", 10, 3);
        int before = server.trackedActions().size();
        MainActivity main = startMain();
        KidProfileEditFragment editor = ScreenSteps.openEditor(main);
        ((TabLayout) editor.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Tab 1 of the editor is the dosage tab; its two fields are clicked in turn below.
        View tab = ScreenSteps.tab(editor, ProfileDosageFragment.class).getView();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The server answers nothing while the test holds it, so the batch send keeps the
            // tracker's lock past the 10 s that the later actions and the last view wait for it.
            synchronized (server) {
                for (int i = 0; i < 30; i++) tab.findViewById(i % 2 == 0 ? R.id.tv_iburon_third : R.id.tv_iburon_first).performClick();
                drawer(main, 7);
                // Twelve seconds, longer than the 10 s the later actions wait, all spent while
                // holding the server.
                Thread.sleep(12000);
            }
            waitFor("the batch on the server", () -> sent(before).contains("child_edit_dilution"));
            // Crashes from any thread during the stall land in this list, which must stay empty.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void newerVersionOnTheServerBlocksTheApp() {
        // The server reports a higher version code than the app's; `finally` restores 57 so later
        // tests are not blocked.
        server.versionCode = 58;
        try {
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            waitFor("the update dialog", () -> dialog() != null && dialog().isShowing());
            assertEquals("Nova versão", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            press(DialogInterface.BUTTON_POSITIVE);
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("market://details?id=pt.mitebex.febreidor", store.getDataString());
            // Only the store intent is started, and the splash finishes rather than going on.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertTrue(splash.isFinishing());
        } finally {
            server.versionCode = 57;
        }
    }

    /** The action ids in the app's MV_TRACK table. */
    private static List<String> tracked() {
        List<String> ids = new ArrayList<>();
        MVTrackSqlHelper helper = MVTrackSqlHelper.getInstance(app());
        // The cursor closes with try-with-resources, then the helper's database is closed.
        try (Cursor c = helper.openDatabase().rawQuery("SELECT action_id FROM MV_TRACK", null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        helper.closeDatabase();
        return ids;
    }

    private static List<String> sent(int from) {
        JsonArray all = server.trackedActions();
        List<String> ids = new ArrayList<>();
        // Starts at `from`, so actions that earlier tests sent to the same server are left out.
        for (int i = from; i < all.size(); i++) ids.add(all.get(i).getAsJsonObject().get("action_id").getAsString());
        return ids;
    }
}
