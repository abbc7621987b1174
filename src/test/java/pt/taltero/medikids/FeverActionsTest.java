package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.fragments.KidProfileFragment;
import pt.taltero.medikids.fragments.RecordFeverActionsFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Record;

/** Give a fever medication or wait, and the next-measure alarm ("Aguardar 4h"). */
public class FeverActionsTest extends FeverScreens {

    /** Registers the tab shown on the actions screen and waits for the profile. */
    long[] register() {
        long before = System.currentTimeMillis();
        tap(R.id.tv_register_btn);
        waitTop(KidProfileFragment.class);
        return new long[]{before, System.currentTimeMillis()};
    }

    @Test
    public void givingParacetamolRecordsTakeAndSetsNextMeasureAlarm() {
        Child child = addChild("Rita", 10, 3);
        openProfile();
        openTemperature(R.id.tv_start_fever_ep_btn, R.id.btn_fevertype_axilar);
        drag(688);
        tap(R.id.tv_register_btn);
        waitTop(RecordFeverActionsFragment.class);

        // 39.5: high fever banner; no medication yet: ben-u-ron is suggested and shown
        assertEquals(View.VISIBLE, view(R.id.parac_fever_alert).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_parac_wrapper).getVisibility());
        long[] t = register();

        List<Record> takes = records(child.get_syncID(), MediKidConfig.RECORD_TYPE_TAKE);
        assertEquals(1, takes.size());
        assertEquals(2, takes.get(0).getDrugID());
        assertEquals(child.getParacetamolDosage(), takes.get(0).getValue(), 0f);
        assertEquals("Rita precisa de medir a temperatura", assertNextMeasureAlarmIn(6, t[0], t[1]));
    }

    @Test
    public void dailyMaximumWarningShowsWhenIbuprofenDoseWouldPassIt() {
        // 10 kg: 2.5 ml ibuprofen a dose, 15 ml a day; 13 ml given today, 2.5 more passes it
        Child child = actionsAfterTake(1, 13f, 5);

        assertEquals(View.VISIBLE, view(R.id.ibup_alert).getVisibility());
        assertEquals(View.GONE, view(R.id.parac_alert).getVisibility());

        // the warning does not stop the dose
        tap(R.id.btn_ibup);
        long[] t = register();
        Record take = records(child.get_syncID(), MediKidConfig.RECORD_TYPE_TAKE).get(0);
        assertEquals(1, take.getDrugID());
        assertEquals(2.5f, take.getValue(), 0f);
        assertNextMeasureAlarmIn(6, t[0], t[1]);
    }

    @Test
    public void waitFourHoursSchedulesAlarmFourHoursAhead() {
        // paracetamol 1 h ago: a high reading suggests waiting 4 h
        Child child = actionsAfterTake(2, 3.75f, 1);

        assertEquals(View.VISIBLE, view(R.id.layout_wait_wrapper).getVisibility());
        assertEquals("Aguardar 4h", text(R.id.wait_main_text));
        long[] t = register();
        assertEquals(1, records(child.get_syncID(), MediKidConfig.RECORD_TYPE_TAKE).size());
        assertNextMeasureAlarmIn(4, t[0], t[1]);
    }

    @Test
    public void paracetamolAgainAfterSixHoursSetsNextMeasureSixHoursFromNow() {
        // paracetamol 7 h ago: given again now, the next measure is due 6 h from now, not from that take
        Child child = actionsAfterTake(2, 3.75f, 7);
        assertEquals(View.VISIBLE, view(R.id.layout_parac_wrapper).getVisibility());
        long now = System.currentTimeMillis();
        String shown = text(R.id.parac_alarm_top);
        assertTrue(shown, shown.equals("Medir temperatura às " + MediKidConfig.hourToString(new Date(now + 6 * HOUR)))
                || shown.equals("Medir temperatura às " + MediKidConfig.hourToString(new Date(now + 6 * HOUR - 60000))));
        long[] t = register();
        assertEquals(2, records(child.get_syncID(), MediKidConfig.RECORD_TYPE_TAKE).size());
        assertNextMeasureAlarmIn(6, t[0], t[1]);
    }

    @Test
    public void dailyMaximumCountsTheDosesOfTheLast24HoursInTheDevicesTimeZone() {
        // 13 ml of ibuprofen 20 h ago, on a phone 10 h behind UTC
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-10:00"));
        try {
            actionsAfterTake(1, 13f, 20);
            assertEquals(View.VISIBLE, view(R.id.ibup_alert).getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
