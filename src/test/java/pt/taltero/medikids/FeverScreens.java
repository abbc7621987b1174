package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.SeekBar;


import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.alarm.MyReceiver;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.fragments.KidFeverTypeFragment;
import pt.taltero.medikids.fragments.RecordFeverActionsFragment;
import pt.taltero.medikids.fragments.RecordFeverFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Notification;
import pt.taltero.medikids.models.Record;

/**
 * The fever screens as a user walks them: the dashboard card opens the profile, its fever button
 * the measure type screen, "Medir" the temperature screen.
 */
public abstract class FeverScreens extends ProfileScreens {

    /** From the profile: the fever button (start or "+"), a measure type, then "Medir". */
    RecordFeverFragment openTemperature(int feverButton, int typeButton) {
        tap(feverButton);
        waitTop(KidFeverTypeFragment.class);
        tap(typeButton);
        tap(R.id.btn_measure);
        return waitTop(RecordFeverFragment.class);
    }

    /** Rita, 10 kg, with a take of drug (seedEpisode) hoursAgo ago, measured again at 38.5: the actions screen. */
    Child actionsAfterTake(int drug, float dose, double hoursAgo) {
        Child child = addChild("Rita", 10, 3);
        seedEpisode(child, drug, dose, hoursAgo);
        openProfile();
        openTemperature(R.id.btn_fever_add, R.id.btn_fevertype_axilar);
        tap(R.id.tv_register_btn);
        waitTop(RecordFeverActionsFragment.class);
        return child;
    }

    /** Drags the temperature bar (0..1000) as a finger does. */
    void drag(int progress) {
        SeekBar bar = (SeekBar) view(R.id.sb_fever_value);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * A running fever episode as the temperature and actions screens store it: a reading of
     * 38.5 (axilar) and one take of drug (1 ibuprofen, 2 paracetamol) of dose ml, hoursAgo ago.
     */
    void seedEpisode(Child child, int drug, float dose, double hoursAgo) {
        Episode episode = new Episode();
        episode.setChildSyncID(child.get_syncID());
        episode.setTitle("Febre");
        episode.setType(MediKidConfig.EPISODE_TYPE_FEVER);
        episode.setStartDate(new Date(System.currentTimeMillis() - (long) (hoursAgo * HOUR) - 60000));
        episode.set_syncID(MediKidConfig.generateUUID());
        db.createEpisode(episode);
        child.setEpisodeSyncID(episode.get_syncID());
        db.updateChild(child);
        db.createRecord(record(child, episode.get_syncID(), MediKidConfig.RECORD_TYPE_MEASURE, 0, 38.5f, episode.getStartDate()));
        db.createRecord(record(child, episode.get_syncID(), MediKidConfig.RECORD_TYPE_TAKE, drug, dose,
                new Date(System.currentTimeMillis() - (long) (hoursAgo * HOUR))));
    }

    /** Active records of the child's current episode of one type, newest first. */
    List<Record> records(String childId, int type) {
        List<Record> out = new ArrayList<>();
        for (Record r : db.getActiveRecordsForEpisode(db.getChild(childId).getEpisodeSyncID()))
            if (r.getRecordType() == type) out.add(r);
        return out;
    }

    /**
     * The next-measure alarm: one alarm_notif row and one AlarmManager alarm to MyReceiver, both
     * hours after the time the save ran (before..after). Returns the stored message.
     */
    String assertNextMeasureAlarmIn(int hours, long before, long after) {
        List<Notification> rows = db.getAllNotifications();
        assertEquals(1, rows.size());
        long stored = rows.get(0).getTimestamp().getTime();
        assertTrue("stored " + rows.get(0).getTimestamp(), stored >= before - 1000 + hours * HOUR && stored <= after + hours * HOUR);

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(MyReceiver.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        long at = alarms.get(0).getTriggerAtMs();
        assertTrue("alarm " + new Date(at), at >= before + hours * HOUR && at <= after + hours * HOUR);
        return rows.get(0).getMessage();
    }
}
