/*
 * Each test stores its rows with the ProfileScreens helpers (addChild, storeEpisode), opens the
 * child's profile and drives it with tap, press and the dialog helpers. Each result is checked in
 * the database, in the alarm manager's shadow and in the views. The first test works on the
 * current fever episode: it renames it, moves its measure alarm and closes it. The other two open
 * an episode from the history list and delete it from the menu. A deleted episode and its records
 * are kept but marked inactive, and a deleted current episode is unlinked from the child.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.fragments.EpisodeDetailFragment;
import pt.taltero.medikids.fragments.KidProfileFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Notification;

/** The current episode renamed, its alarm moved, closed; a past episode's detail, deleted. */
public class EpisodeTest extends ProfileScreens {

    /** Rename (blank kept), the measure alarm moved later today (earlier refused), then close. */
    @Test
    public void episodeRenamedAlarmMovedThenClosed() {
        // The alarm picker takes a time of today: a zone where it is now about noon leaves room both
        // ways. The alarm manager's shadow sets the zone back after the test (ICU's is read first).
        android.icu.util.TimeZone.getDefault();
        // Whole hours to add to UTC so that local time is about noon: at 03:00 UTC, (12 - 3)
        // rounds to 9; at 18:00 UTC, (12 - 18) gives -6. The result stays between -12 and 12.
        long hours = Math.round((12 * HOUR - System.currentTimeMillis() % (24 * HOUR)) / (double) HOUR);
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Etc/GMT zone names carry the opposite sign, so -hours is used: 9 becomes Etc/GMT-9
        // (UTC+9) and -6 becomes Etc/GMT+6 (UTC-6). A result of 0 uses plain Etc/GMT.
        am.setTimeZone(hours == 0 ? "Etc/GMT" : String.format("Etc/GMT%+d", -hours));
        Child child = addChild("Rui", 10, 4);
        Episode episode = storeEpisode(child, MediKidConfig.EPISODE_TYPE_FEVER, 2, false);
        // An alert one hour ahead with a {TIME_LEFT} placeholder. The profile must show the
        // placeholder replaced by the alert's hour from hourToString.
        child.setAlertDate(new Date(System.currentTimeMillis() + HOUR));
        child.setAlertMsg("Medir temperatura às {TIME_LEFT}");
        db.updateChild(child);
        openProfile();
        assertEquals("Medir temperatura às " + MediKidConfig.hourToString(child.getAlertDate()), text(R.id.tv_alert_msg));

        // A title of blanks is not taken: the stored title stays the default "Febre". A real name
        // is then saved and also shown on the profile.
        tap(R.id.btn_fever_edit);
        field().setText("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Febre", db.getEpisode(episode.get_syncID()).getTitle());
        tap(R.id.btn_fever_edit);
        field().setText("Febre da gripe");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Febre da gripe", db.getEpisode(episode.get_syncID()).getTitle());
        assertEquals("Febre da gripe", text(R.id.tv_episode_name));

        // The alert's close button opens the time dialog. Local time is near noon, so 09:00 is in
        // the past and gets the toast, while 15:30 is ahead and is stored.
        tap(R.id.btn_alert_close);
        setTime(9, 0);
        assertEquals("Não pode definir data no passado", ShadowToast.getTextOfLatestToast());
        setTime(15, 30);
        // The alert is read back from the database, not from the Child object, to prove the new
        // time was saved.
        Date alert = db.getChild(child.get_syncID()).getAlertDate();
        Calendar c = Calendar.getInstance();
        c.setTime(alert);
        assertEquals(15, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertEquals("Medir temperatura às " + MediKidConfig.hourToString(alert), text(R.id.tv_alert_msg));
        // Moving the alert also rewrites the reminder row. It must hold the message and the new
        // time.
        Notification n = db.getAllNotifications().get(0);
        assertEquals("Rui precisa de medir a temperatura", n.getMessage());
        // The times are compared in whole seconds, so a difference below one second in the stored
        // timestamp does not fail the check.
        assertEquals(alert.getTime() / 1000, n.getTimestamp().getTime() / 1000);
        // The scheduled alarm must fire within 1000 ms of the stored alert.
        assertEquals(alert.getTime(), shadowOf(am).peekNextScheduledAlarm().triggerAtTime, 1000);

        // Closing after confirming sets the episode's end date, empties the child's episode link,
        // clears its alert and removes every notification. The profile then shows the start
        // buttons and hides the alert.
        tap(R.id.btn_fever_close);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(db.getEpisode(episode.get_syncID()).getEndDate());
        Child closed = db.getChild(child.get_syncID());
        assertEquals("", closed.getEpisodeSyncID());
        assertNull(closed.getAlertDate());
        assertEquals(0, db.countNotifications());
        assertEquals(View.VISIBLE, view(R.id.ll_btns_no_episode).getVisibility());
        assertEquals(View.GONE, view(R.id.view_wrapper_alert).getVisibility());
    }

    /** A history row opens the episode's records; the menu's delete removes it with them. */
    @Test
    public void episodeDetailFromHistoryThenDeleted() {
        Child child = addChild("Ana", 10, 4);
        // An episode already closed (true), so it appears only in the history list.
        Episode episode = storeEpisode(child, MediKidConfig.EPISODE_TYPE_FEVER, 72, true);
        openProfile();
        assertEquals("Febre", rowText(R.id.lv_items, 1, R.id.tv_episode_type));   // 0 is the header

        tapRow(R.id.lv_items, 1);
        waitTop(EpisodeDetailFragment.class);
        // The action bar title is the type name and the start date as dd.MM.yyyy.
        assertEquals("Febre: " + new SimpleDateFormat("dd.MM.yyyy").format(episode.getStartDate()),
                ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.ab_text)).getText().toString());
        ListView records = (ListView) view(R.id.lv_items);
        // The detail lists both stored records: a dose row ending with the drug name and a reading
        // row ending with the degree sign.
        assertEquals(2, records.getAdapter().getCount());
        assertTrue(rowText(R.id.lv_items, 0, R.id.tv_message).endsWith("ml ib-u-ron ®"));
        assertTrue(rowText(R.id.lv_items, 1, R.id.tv_message).endsWith("º"));

        // Delete is reached through the options menu and needs the dialog's positive button.
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        waitTop(KidProfileFragment.class);
        assertEquals("Episódio apagado", ShadowToast.getTextOfLatestToast());
        // The episode row stays but is marked inactive. Its 2 records also stay but no longer
        // count as active.
        assertEquals(0, db.getEpisode(episode.get_syncID()).getActive());
        assertTrue(db.getActiveRecordsForEpisode(episode.get_syncID()).isEmpty());
        assertEquals(2, db.getAllRecordsForEpisode(episode.get_syncID()).size());
        assertEquals(1, ((ListView) view(R.id.lv_items)).getAdapter().getCount());   // the header alone
    }

    /** The current episode deleted from the history leaves the child with none, so a new one can start. */
    @Test
    public void currentEpisodeDeletedFromHistoryLeavesTheStartButtons() {
        Child child = addChild("Ana", 10, 4);
        storeEpisode(child, MediKidConfig.EPISODE_TYPE_FEVER, 3, false);
        openProfile();
        // This is the current episode's own history row (not closed), so deleting it must also
        // clear the child's link.
        tapRow(R.id.lv_items, 5);   // after the current episode's top, 2 records, bottom and the history header
        waitTop(EpisodeDetailFragment.class);
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        waitTop(KidProfileFragment.class);
        assertEquals("", db.getChild(child.get_syncID()).getEpisodeSyncID());
        assertEquals(View.VISIBLE, view(R.id.ll_btns_no_episode).getVisibility());
    }

    /** The alarm's time dialog: hour and minute, then its set button. */
    private void setTime(int hour, int minute) {
        // dialog() gives the dialog on screen; the picker is set directly and its set button
        // clicked.
        TimePicker time = dialog().findViewById(R.id.time_picker);
        time.setHour(hour);
        time.setMinute(minute);
        dialog().findViewById(R.id.date_time_set).performClick();
        // Idling the main looper runs the work posted by the click, such as the toast or the save,
        // before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
