/*
 * The tests fill the pain form with fillPain and startPain, giving dose, hours between doses and
 * days, and register it. The first test checks the stored episode, the first dose, the reminder
 * rows and their alarms. The second runs a table of refused field values and checks that nothing
 * is saved. The third uses the profile's "+" button against the daily ibuprofen total from
 * getTotalIbuprofenoToday.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.alarm.MyReceiver;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.fragments.KidProfileFragment;
import pt.taltero.medikids.fragments.RecordPainFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Notification;
import pt.taltero.medikids.models.Record;

/** A pain episode with its first dose and reminders; another dose in it. */
public class PainEpisodeTest extends ProfileScreens {

    /** 3 days every 8 h stores the episode, the dose and 9 reminders, all scheduled. */
    @Test
    public void painWithRemindersStoresEpisodeAndSchedulesEveryReminder() {
        Child child = addChild("Rita", 10, 4);
        openProfile();
        // Every 8 h for 3 days gives 3 × 24 / 8 = 9 reminders. For this 10 kg child the dose field
        // is prefilled with 2.5.
        fillPain(null, "8", "3");
        assertEquals("2.5", text(R.id.et_dose));
        // The time is taken before the tap, so it is the lower bound for each reminder's due time.
        long sent = System.currentTimeMillis();
        tap(R.id.tv_register_btn);
        waitTop(KidProfileFragment.class);

        Episode episode = db.getEpisode(db.getChild(child.get_syncID()).getEpisodeSyncID());
        assertEquals(MediKidConfig.EPISODE_TYPE_PAIN, episode.getType());
        assertEquals("Dor", episode.getTitle());
        List<Record> records = db.getActiveRecordsForEpisode(episode.get_syncID());
        assertEquals(1, records.size());
        assertEquals(MediKidConfig.RECORD_TYPE_TAKE, records.get(0).getRecordType());
        assertEquals(1, records.get(0).getDrugID());
        assertEquals(2.5f, records.get(0).getValue(), 0.001f);
        assertEquals(View.VISIBLE, view(R.id.ll_btns_pain).getVisibility());

        // Each reminder holds the same message and points to the new episode.
        ArrayList<Notification> reminders = db.getAllNotifications();
        assertEquals(9, reminders.size());
        for (Notification n : reminders) {
            assertEquals("Rita precisa de tomar 2.5ml de ib-u-ron\u00ae", n.getMessage());
            assertEquals(episode.get_syncID(), n.getEpisode_sync_id());
        }
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(9, alarms.size());
        for (int k = 1; k <= 9; k++) {
            // Reminder k must fire between sent + k × 8 h and one minute later, as an RTC_WAKEUP
            // alarm aimed at MyReceiver.
            long due = sent + k * 8 * HOUR;
            assertTrue("a reminder " + 8 * k + " h ahead", alarms.stream().anyMatch(a -> a.triggerAtTime >= due && a.triggerAtTime < due + 60000 && a.type == AlarmManager.RTC_WAKEUP
                    && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(MyReceiver.class.getName())));
        }
    }

    /** Pain dose rules: dose 0 < d <= 99, every 1..99 hours, 1..3 days; anything else is refused with the app's message. */
    @Test
    public void painFormRefusesOutOfRangeFields() {
        Child child = addChild("Rita", 10, 4);
        openProfile();
        RecordPainFragment form = fillPain(null, "8", "1");
        String invalid = form.getString(R.string.invalid_values), days = form.getString(R.string.input_error_ibuprofeno_days);
        // Each row gives a dose, hours, days and the expected toast. Rows with a dose of "2,5"
        // fail only on another field, so a comma decimal is accepted as a dose. Wrong day counts
        // have their own message.
        String[][] refused = {{"0", "8", "1", invalid}, {"99.5", "8", "1", invalid}, {"2,5", "0", "1", invalid},
                {"2,5", "100", "1", invalid}, {"2,5", "8", "0", days}, {"2,5", "8", "4", days}, {"2,5", "", "1", invalid}};
        for (String[] r : refused) {
            // The toast is reset for each row, so a row that shows no toast cannot pass by
            // matching the previous one.
            ShadowToast.reset();
            type(R.id.et_dose, r[0]);
            type(R.id.et_horas, r[1]);
            type(R.id.et_dias, r[2]);
            tap(R.id.tv_register_btn);
            assertEquals(r[0] + " ml every " + r[1] + " h for " + r[2] + " days", r[3], ShadowToast.getTextOfLatestToast());
        }
        // After every refusal the form stays on top, with no episode and no notification stored.
        assertTrue(top() instanceof RecordPainFragment);
        assertTrue(db.getActiveEpisodesForChild(child.get_syncID(), false).isEmpty());
        assertEquals(0, db.countNotifications());
    }

    /** "+" repeats the episode's drug at the stored dose; past the daily maximum it asks first. */
    @Test
    public void anotherDoseAsksBeforePassingDailyMaximum() {
        Child child = addChild("Rui", 10, 4);    // ibuprofen 2.5 ml a dose, 15 ml a day
        openProfile();
        // The first dose is 12 ml, every 6 h for 1 day.
        startPain("12", "6", "1");
        String episode = db.getChild(child.get_syncID()).getEpisodeSyncID();

        tap(R.id.btn_pain_add);                  // 12 + 2.5 <= 15: given at once
        assertEquals(2, db.getActiveRecordsForEpisode(episode).size());
        // 12 + 2.5 = 14.5 ml today, still within the 15 ml maximum.
        assertEquals(14.5f, db.getTotalIbuprofenoToday(main, child), 0.001f);

        tap(R.id.btn_pain_add);                  // 14.5 + 2.5 > 15: asks
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .contains("ultrapassar a dose diária recomendada"));
        // Declining the warning adds no record.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, db.getActiveRecordsForEpisode(episode).size());

        tap(R.id.btn_pain_add);
        // Confirming gives the dose anyway: 3 ibuprofen records, and 14.5 + 2.5 = 17 ml today.
        press(DialogInterface.BUTTON_POSITIVE);
        List<Record> records = db.getActiveRecordsForEpisode(episode);
        assertEquals(3, records.size());
        for (Record r : records) assertEquals(1, r.getDrugID());
        assertEquals(17f, db.getTotalIbuprofenoToday(main, child), 0.001f);
    }
}
