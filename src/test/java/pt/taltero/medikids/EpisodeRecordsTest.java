/*
 * Checks how the records of the current episode are edited from the child's profile. Values and
 * dates are edited in dialogs opened by tapping a list row and choosing an action, and each change
 * is checked against the records the database returns. Doctor visits take a separate path: they
 * are added through DoctorFragment from the profile's doctor button and reopened from their row.
 * Rows are chosen by list position, so after a record's date changes the test uses its new place
 * in the newest-first order.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.fragments.DoctorFragment;
import pt.taltero.medikids.fragments.KidProfileFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;

/**
 * A record of the current episode edited and deleted from the profile's list; doctor
 * visit notes. The list holds the episode's top cap (0), its records newest first (1..), its
 * bottom cap, the history header and the episodes.
 */
public class EpisodeRecordsTest extends ProfileScreens {

    /** "Editar valor", "Editar data" and "Apagar" on the dose a pain episode started with. */
    @Test
    public void recordValueAndDateEditedThenDeleted() {
        Child child = addChild("Ana", 10, 4);
        openProfile();
        startPain(null, "6", "1");
        // The episode just started is the child's current one, so its id is read from the stored
        // child.
        String episode = db.getChild(child.get_syncID()).getEpisodeSyncID();

        // Row 1 holds the newest record, here the dose the episode started with. Action 1 edits
        // its value.
        tapRow(R.id.lv_items, 1);
        choose(1);
        // The comma is accepted as the decimal point, giving 3.5.
        field().setText("3,5");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Registo atualizado", ShadowToast.getTextOfLatestToast());
        assertEquals(3.5f, db.getActiveRecordsForEpisode(episode).get(0).getValue(), 0.001f);

        tapRow(R.id.lv_items, 1);
        choose(2);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, -1);
        // The date dialog sets yesterday at 9:30, and at() builds the same instant for the
        // comparison.
        setDate(when, 9, 30);
        assertEquals(at(when, 9, 30), db.getActiveRecordsForEpisode(episode).get(0).getDate());

        // Clearing the toasts means the one checked after deleting comes from the delete itself.
        ShadowToast.reset();
        tapRow(R.id.lv_items, 1);
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Registo apagado", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getActiveRecordsForEpisode(episode).size());
        // The deleted record is kept, marked inactive, and left out of the active list.
        assertEquals(0, db.getAllRecordsForEpisode(episode).get(0).getActive());
        assertEquals(2, ((ListView) view(R.id.lv_items)).getAdapter().getCount()); // header + episode
    }

    /** Record rules: a temperature stays within 34..42 and a value must be given; no date before the birthday. */
    @Test
    public void recordEditRefusesBadTemperatureAndDateBeforeBirth() {
        Child child = addChild("Ana", 10, 4);
        // Stores an open fever episode. Its 38.5 reading is at row 2 of the profile list.
        Episode episode = storeEpisode(child, MediKidConfig.EPISODE_TYPE_FEVER, 2, false);
        openProfile();
        String range = "Introduza um valor entre 34ºC e 42ºC";
        String[][] values = {{"42,1", range}, {"33.9", range}, {"", "Introduza um valor para o registo"}};
        for (String[] v : values) {
            tapRow(R.id.lv_items, 2);                // the 38.5 reading
            choose(1);
            field().setText(v[0]);
            press(DialogInterface.BUTTON_POSITIVE);
            // The typed value is the failure message, so a failing case shows which input got
            // through.
            assertEquals(v[0], v[1], ShadowToast.getTextOfLatestToast());
        }
        tapRow(R.id.lv_items, 2);
        choose(2);
        Calendar before = Calendar.getInstance();
        before.setTime(child.getBirthday());
        before.add(Calendar.DATE, -1);
        // The day before the birthday must be refused with this toast.
        setDate(before, 12, 0);
        assertEquals("A data não pode ser inferior à data de nascimento", ShadowToast.getTextOfLatestToast());

        Record reading = db.getLastMeasureRecordOfEpisode(episode.get_syncID());
        assertEquals(38.5f, reading.getValue(), 0.001f);
        // Compared in whole seconds, the reading's date still equals the episode start, so the
        // refused date change left it as it was.
        assertEquals(episode.getStartDate().getTime() / 1000, reading.getDate().getTime() / 1000);
        tapRow(R.id.lv_items, 2);
        choose(1);
        field().setText("34");
        // 34 is the lower bound and is accepted.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(34f, db.getLastMeasureRecordOfEpisode(episode.get_syncID()).getValue(), 0.001f);
    }

    /** The doctor button adds a visit to the current episode; its row reopens it to edit or delete. */
    @Test
    public void doctorNotesAddedEditedDeleted() {
        Child child = addChild("Ana", 10, 4);
        Episode episode = storeEpisode(child, MediKidConfig.EPISODE_TYPE_PAIN, 2, false);
        openProfile();
        tap(R.id.btn_pain_doctor);
        waitTop(DoctorFragment.class);
        type(R.id.et_local, "Centro de Saúde");
        type(R.id.et_doctor, "Dr. Sousa");
        type(R.id.et_obs, "Otite");
        // Submitting returns to the profile, where the new visit is the newest record at row 1.
        tap(R.id.btn_submit);
        waitTop(KidProfileFragment.class);
        Record visit = visits(episode).get(0);
        assertEquals("Otite", visit.getObs());
        // The row's text joins the place and the doctor after "Consulta".
        assertEquals("Consulta Centro de Saúde, Dr. Sousa", rowText(R.id.lv_items, 1, R.id.tv_message));

        tapRow(R.id.lv_items, 1);
        waitTop(DoctorFragment.class);
        assertEquals("Dr. Sousa", text(R.id.et_doctor));
        type(R.id.et_obs, "Otite média");
        tap(R.id.et_date);
        Calendar when = Calendar.getInstance();
        when.setTime(visit.getDate());
        when.add(Calendar.DATE, -1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        // Confirms the date picker dialog before the form is submitted.
        press(DialogInterface.BUTTON_POSITIVE);
        tap(R.id.btn_submit);
        waitTop(KidProfileFragment.class);
        List<Record> visits = visits(episode);
        assertEquals(1, visits.size());
        // The same sync id shows that the visit was updated in place, not added again.
        assertEquals(visit.get_syncID(), visits.get(0).get_syncID());
        assertEquals("Otite média", visits.get(0).getObs());
        assertEquals(when.getTimeInMillis() / 1000, visits.get(0).getDate().getTime() / 1000);

        // Moved one day back, the visit is now the oldest record, at row 3.
        tapRow(R.id.lv_items, 3);                    // now the oldest record
        waitTop(DoctorFragment.class);
        shadowOf(main).clickMenuItem(R.id.btn_delete_doctor);
        press(DialogInterface.BUTTON_POSITIVE);
        waitTop(KidProfileFragment.class);
        assertEquals(0, visits(episode).size());
        // Only the visit was deleted, so the episode's other two active records remain.
        assertEquals(2, db.getActiveRecordsForEpisode(episode.get_syncID()).size());
    }

    private List<Record> visits(Episode episode) {
        // The list returned is filtered in place to keep only doctor visits, and it is this list
        // that is returned.
        List<Record> records = db.getActiveRecordsForEpisode(episode.get_syncID());
        records.removeIf(r -> r.getRecordType() != MediKidConfig.RECORD_TYPE_CONSULTA);
        return records;
    }

    /** The "Editar data" dialog: day, hour and minute set, then its set button. */
    private void setDate(Calendar day, int hour, int minute) {
        ((DatePicker) dialog().findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        // Hour and minute are set on the same dialog's time picker before its set button is
        // pressed.
        TimePicker time = dialog().findViewById(R.id.time_picker);
        time.setHour(hour);
        time.setMinute(minute);
        dialog().findViewById(R.id.date_time_set).performClick();
        // Lets the work posted by the set button finish before the caller checks the stored date.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Date at(Calendar day, int hour, int minute) {
        // Works on a clone, so the caller's Calendar keeps its time. Seconds and milliseconds are
        // zeroed so the result compares exactly with a date set to a whole minute.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
