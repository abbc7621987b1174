/*
 * The tests open pages from the drawer and check what the HTML screen loaded into its WebView,
 * read through the WebView shadow's last loadDataWithBaseURL. They compare it with the files under
 * the assets' html folder and read the leaflet strip's text. openListItem scrolls a RecyclerView
 * until the holder at a position exists, then clicks it. Drawer item 8 is checked as a share
 * chooser instead of a page.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.fragments.AdviceListFragment;
import pt.taltero.medikids.fragments.HTMLFragment;

/** Advice and tips lists, drug pages and about from the drawer; sharing the app. */
public class InfoPagesTest extends ScreenSteps {

    /** The page shown by the HTML screen on top, and its leaflet strip's text or null when hidden. */
    static String[] page(MainActivity main) {
        // Index 0 of the result is the loaded HTML, and index 1 is the strip's text, or null when
        // the strip is not visible.
        View v = onTop(main, HTMLFragment.class).getView();
        View bula = v.findViewById(R.id.bula);
        return new String[]{shadowOf((WebView) v.findViewById(R.id.webMain)).getLastLoadDataWithBaseURL().data,
                bula.getVisibility() == View.VISIBLE ? ((TextView) bula.findViewById(R.id.tv_text)).getText().toString() : null};
    }

    static String asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("html/" + name)) {
            // The asset is trimmed so that endsWith does not depend on whitespace at the end of
            // the file.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    static void openListItem(MainActivity main, int drawerItem, int position) {
        drawer(main, drawerItem);
        RecyclerView list = (RecyclerView) onTop(main, AdviceListFragment.class).getView();
        // A RecyclerView holder exists only after its row is laid out, so the test scrolls and
        // then waits for it before clicking.
        list.scrollToPosition(position);
        waitFor("the list", () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void adviceTipsDrugPagesAndAboutOpenWithTheVersionFilledIn() throws IOException {
        MainActivity main = startMain();
        // Positions start at 0 while file names start at 1: position 0 of the advice list is
        // advice_1.html, and position 6 of the tips list is tip_7.html.
        openListItem(main, 4, 0);
        String[] advice = page(main);
        // The page is the asset with a style block in front of it. The advice page has no leaflet
        // strip.
        assertTrue(advice[0].startsWith("<style>") && advice[0].endsWith(asset("advice_1.html")));
        assertNull(advice[1]);

        openListItem(main, 5, 6);
        assertTrue(page(main)[0].endsWith(asset("tip_7.html")));

        drawer(main, 2);
        String[] ibuprofen = page(main);
        assertTrue(ibuprofen[0].endsWith(asset("other.html")));
        // Only the two drug pages show the strip, each starting with its drug's name.
        assertTrue(ibuprofen[1].startsWith("ib-u-ron"));
        drawer(main, 3);
        String[] paracetamol = page(main);
        assertTrue(paracetamol[0].endsWith(asset("whatis_benuron.html")));
        assertTrue(paracetamol[1].startsWith("Paracetamol ben-u-ron"));

        drawer(main, 7);
        String[] about = page(main);
        // The about page must contain the version text and the code shown, with every brace
        // placeholder replaced.
        assertTrue(about[0].contains("2.0.5 (57)") && about[0].contains("BENE-0321-043-O"));
        assertFalse(about[0].contains("{"));
        assertNull(about[1]);
    }

    @Test
    public void shareAppOpensTheChooserWithTheAppsText() {
        MainActivity main = startMain();
        drawer(main, 8);
        // Drawer item 8 starts an activity instead of a fragment: a chooser that wraps a
        // plain-text send intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Descubra a app gratuita que acompanha a medicação"));
    }
}
