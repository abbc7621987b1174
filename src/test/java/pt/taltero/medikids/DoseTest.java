/*
 * Tests the medicine doses at three levels. The profile editor's dosage tab is covered through its
 * concentration buttons and typed doses. The dashboard's two dose calculators are covered by their
 * seek bar and a typed weight, in kilograms and in pounds. Child's dose formulas are checked
 * directly from a table of cases. The calculator tests drive SliderFragment through small helpers:
 * slide sends touch events to the bar, and typeWeight opens the weight dialog, types into it and
 * reads the result. The leaflet screen is started from the calculator's footer and checked on its
 * text.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.fragments.ChooseDrugFragment;
import pt.taltero.medikids.fragments.KidProfileEditFragment;
import pt.taltero.medikids.fragments.KidProfileFragment;
import pt.taltero.medikids.fragments.ProfileDosageFragment;
import pt.taltero.medikids.fragments.SliderFragment;
import pt.taltero.medikids.models.Child;

/** The dosage tab, the dose calculator and its typed weight, the leaflet, and the dose rules. */
public class DoseTest extends ScreenSteps {

    static Child stored(Child child) {
        // Reads the child again by sync id, so the checks see what was saved and not the test's
        // own object.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getChild(child.get_syncID());
    }

    @Test
    public void concentrationButtonsRecomputeTheDoseAndATypedDoseStaysManual() {
        Child eva = addChild("Eva", 10, 3);
        MainActivity main = startMainSynced();
        KidProfileEditFragment editor = openEditor(main);
        ((TabLayout) editor.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        View tab = tab(editor, ProfileDosageFragment.class).getView();
        // These are the default doses for 10 kg, before any concentration button is pressed.
        assertEquals("2.5", text(tab, R.id.et_iburon));
        assertEquals("3.75", text(tab, R.id.et_paracetamol));

        // The "third" buttons change the concentrations. The new ibuprofen dose is 5.0 ml, twice
        // the 2.5, and paracetamol goes from 3.75 to 5.00 ml.
        tab.findViewById(R.id.tv_iburon_third).performClick();
        tab.findViewById(R.id.tv_paracetamol_third).performClick();
        assertEquals("5.0", text(tab, R.id.et_iburon));
        assertEquals("5.00", text(tab, R.id.et_paracetamol));
        Child saved = stored(eva);
        assertEquals(10f, saved.getIbuprofenoConcentration(), 0.001f);
        assertEquals(5f, saved.getParacetamolDosage(), 0.001f);
        // A dose that comes from a concentration button still counts as computed, not manual.
        assertFalse(saved.isIbuprofenoManualDosage());

        ((EditText) tab.findViewById(R.id.et_iburon)).setText("3,5");
        ((EditText) tab.findViewById(R.id.et_paracetamol)).setText("4.1");
        // Leaving the editor pauses the dosage tab, which saves and sends the typed doses.
        main.getSupportFragmentManager().popBackStack();
        View profile = onTop(main, KidProfileFragment.class).getView();
        assertEquals("3.5 ml", text(profile, R.id.tv_ibup_dosage));
        // The typed 4.1 comes back as 4.00 ml, both shown and stored, while 3,5 stays 3.5.
        assertEquals("4.00 ml", text(profile, R.id.tv_parac_dosage));
        // the tab's pause sends it; the server's copy comes back still manual
        waitFor("the doses on the server", () -> stored(eva).getSyncStatus() == 0);
        // After the round trip through the server, both doses stay marked as manual.
        assertTrue(stored(eva).isIbuprofenoManualDosage());
        assertTrue(stored(eva).isParacetamolManualDosage());
        assertEquals(4f, stored(eva).getParacetamolDosage(), 0.001f);
    }

    /** Types a weight in the calculator's dialog, opened by a tap on the weight, and returns the result shown. */
    static String typeWeight(View calculator, String weight) {
        // Tapping the weight opens an AlertDialog with a text field.
        calculator.findViewById(R.id.tv_weight).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's EditText has no id known here, so it is found by searching the decor view's
        // tree.
        editText(dialog.getWindow().getDecorView()).setText(weight);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result field is read only after the dialog has closed, so its update has been
        // applied.
        waitFor("the dialog to close", () -> !dialog.isShowing());
        return text(calculator, R.id.tv_result);
    }

    static EditText editText(View v) {
        // A depth-first search that returns the first EditText found. It gives null when there is
        // none, and a view that is not a ViewGroup skips the loop at once.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void slide(SeekBar bar, float x) {
        // All four events share one timestamp and the same point at the bar's vertical middle. The
        // moves after the down event set the thumb at x.
        long now = SystemClock.uptimeMillis();
        // A down, two moves and an up at the same x make a complete tap-and-drag gesture that
        // SeekBar accepts.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void calculatorGivesTheDoseForTheWeightByBarOrTypedAndAsksForTheDoctorOutsideItsRange() {
        MainActivity main = startMain();
        // Index 0 on the dashboard opens the ibuprofen calculator.
        cell(main, 0).performClick();
        View ibu = onTop(main, SliderFragment.class).getView();
        assertEquals("5.0", text(ibu, R.id.tv_result));
        SeekBar bar = ibu.findViewById(R.id.sb_weight);
        // The last pixel of the bar is its top end, 43 kg, and the first pixel is its bottom end,
        // 5 kg.
        slide(bar, bar.getWidth() - 1);
        assertEquals("43", text(ibu, R.id.tv_weight));
        assertEquals("10.8", text(ibu, R.id.tv_result));
        slide(bar, 0);
        assertEquals("5", text(ibu, R.id.tv_weight));
        assertEquals("1.5", text(ibu, R.id.tv_result));

        // "12,7" is accepted with a comma. The weight shows as the whole 12 kg, the result is 3.0
        // ml, and the bar's progress moves to 18.
        assertEquals("3.0", typeWeight(ibu, "12,7"));
        assertEquals("12", text(ibu, R.id.tv_weight));
        assertEquals(18, bar.getProgress());
        String ask = main.getString(R.string.ask_your_doctor);
        // 4 kg is below the bar's 5 kg and 44 kg is above its 43 kg, so both give the
        // ask-the-doctor text instead of a dose.
        assertEquals(ask, typeWeight(ibu, "4"));
        assertEquals(ask, typeWeight(ibu, "44"));

        main.getSupportFragmentManager().popBackStack();
        onTop(main, ChooseDrugFragment.class);
        // Index 1 opens the paracetamol calculator, which reads the weight that was typed last.
        cell(main, 1).performClick();
        View par = onTop(main, SliderFragment.class).getView();
        assertEquals("44", text(par, R.id.tv_weight)); // the last weight, 44, kept though past this bar's 3..32
        assertEquals(ask, text(par, R.id.tv_result));
        assertEquals("2.50", typeWeight(par, "7"));
        // 2 kg and 33 kg fall outside the 3 to 32 kg range, while 7 kg gives 2.50 ml.
        assertEquals(ask, typeWeight(par, "2"));
        assertEquals(ask, typeWeight(par, "33"));
    }

    @Test
    public void calculatorInPoundsSpansTheDrugsRangeInPounds() {
        MainActivity main = startMain();
        // The stored unit and weight are written before the calculator opens, so it starts in
        // pounds at 60.
        main.getSharedPreferences("MyPrefsFile", 0).edit().putString("last_weight_unit", "lbs").putString("last_weight", "60").commit();
        cell(main, 0).performClick();
        View ibu = onTop(main, SliderFragment.class).getView();
        assertEquals("lbs", text(ibu, R.id.tv_weight_unit));
        assertEquals("60", text(ibu, R.id.tv_weight));
        assertEquals("6.8", text(ibu, R.id.tv_result));     // 27.2 kg
        SeekBar bar = ibu.findViewById(R.id.sb_weight);
        slide(bar, bar.getWidth() - 1);
        assertEquals("94", text(ibu, R.id.tv_weight));      // 42.6 kg, the last whole pound up to 43 kg
        assertEquals("10.7", text(ibu, R.id.tv_result));
        slide(bar, 0);
        assertEquals("12", text(ibu, R.id.tv_weight));      // 5.4 kg
    }

    @Test
    public void leafletStripOpensTheChosenDrugsLeafletFirst() {
        MainActivity main = startMain();
        cell(main, 1).performClick();
        onTop(main, SliderFragment.class).getView().findViewById(R.id.footer).performClick();
        // Robolectric records the started intent but does not launch it, so the test builds
        // BulaActivity from that intent itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BulaActivity.class.getName(), started.getComponent().getClassName());
        BulaActivity bula = Robolectric.buildActivity(BulaActivity.class, started).setup().get();
        String leaflets = ((TextView) bula.findViewById(R.id.tv_text)).getText().toString();
        // Paracetamol was chosen, so its leaflet comes first and the ibuprofen leaflet follows the
        // end of the paracetamol text.
        assertTrue(leaflets.startsWith("Paracetamol ben-u-ron"));
        assertTrue(leaflets.indexOf("ib-u-ron") > leaflets.indexOf("Medicamento não sujeito"));
        bula.findViewById(R.id.iv_close_icn).performClick();
        // The close icon finishes the leaflet activity.
        assertTrue(bula.isFinishing());
    }

    /** Doses by weight, concentration and age, as profiles and the calculator store and show them. */
    @Test
    public void doseRulesByWeightConcentrationAndAge() {
        // weight, ibuprofen concentration, paracetamol concentration, age in months, ibuprofen ml, paracetamol ml
        float[][] cases = {
                {5, 5, 15, 12, 1.5f, 1.75f},     // 5 kg: the leaflet's 1.5 ml, not 1.25
                {7, 5, 15, 12, 1.75f, 2.5f},     // 10.5 quarters round down at 15 mg/kg
                {7, 10, 20, 12, 3.5f, 3.5f},     // other concentrations: 14 quarters
                {9, 7.5f, 12.5f, 12, 3.375f, 2.75f},
                {43, 5, 15, 60, 10.75f, 0},      // paracetamol ends at 32 kg
                {44, 5, 15, 60, 0, 0},
                {4, 5, 15, 12, 0, 1.5f},         // ibuprofen starts at 5 kg
                {2, 5, 15, 12, 0, 0},
                {6, 5, 15, 2, 0, 0},             // none under 3 months
        };
        for (float[] c : cases) {
            Child child = new Child("x", c[0]);
            Calendar birthday = Calendar.getInstance();
            // Going back the given months plus one more day puts the age just past that whole
            // number of months. For example, 2 months stays under the 3 month limit.
            birthday.add(Calendar.MONTH, -(int) c[3]);
            birthday.add(Calendar.DAY_OF_MONTH, -1);
            child.setBirthday(birthday.getTime());
            child.setIbuprofenoConcentration(c[1]);
            child.setParacetamolConcentration(c[2]);
            // The tolerance of 0.0001 means results in quarter or eighth steps, such as 1.75 or
            // 3.375, must match exactly.
            assertEquals("ibuprofen at " + c[0] + " kg", c[4], child.calcIbuprofenoDosage(), 0.0001f);
            assertEquals("paracetamol at " + c[0] + " kg", c[5], child.calcParacetamolDosage(), 0.0001f);
        }
    }
}
