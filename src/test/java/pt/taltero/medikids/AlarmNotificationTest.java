/*
 * Drives the alarm path under Robolectric. A next-measure alarm for a child named Rita is stored
 * and scheduled. Its AlarmManager entry is then fired or cancelled through the shadow. Each test
 * then checks which service, notification or re-armed alarm follows. Idling the main looper after
 * each broadcast lets the receivers run before the assertions.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import pt.taltero.medikids.alarm.MyAlarmService;
import pt.taltero.medikids.alarm.MyReceiver;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Child;

/** A due alarm shows its notification; the stored alarms come back after a reboot. */
public class AlarmNotificationTest extends AppTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This shadow both lists the scheduled alarms and fires one as though its time had come.
     */
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** The next-measure alarm as the fever screens set it, for the given time. */
    Child alarmAt(Date when) {
        // The dashboard must be up first, because createTempMeasureNotification takes the activity
        // as its context.
        MainActivity main = startMain();
        Child child = addChild("Rita", 10, 3);
        Child.createTempMeasureNotification(main, new DatabaseHelper(main), child, when);
        return child;
    }

    @Test
    public void dueAlarmShowsNotificationWithStoredMessage() {
        // Scheduled for now, so the stored row is already due when the alarm fires.
        alarmAt(new Date());
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);

        // Firing sends the PendingIntent's broadcast, and idling runs MyReceiver. It starts
        // MyAlarmService only because the row is still due.
        alarms.fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyAlarmService.class.getName(), started.getComponent().getClassName());

        // Robolectric records the started service but does not run it, so it is built from that
        // intent and created here. The foreground notification checked next comes from that
        // create.
        ServiceController<MyAlarmService> service = Robolectric.buildService(MyAlarmService.class, started).create();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Rita precisa de medir a temperatura", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The test expects the shown row to be gone from the table once the service has run.
        assertEquals(0, new DatabaseHelper(app).getAllNotifications().size());
        // a service that stops itself is created anew by the next alarm, and its wake lock goes
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The notification stays posted after the service is destroyed.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void bootCompletedSchedulesStoredAlarmsAgain() {
        // Rounds now down to whole seconds and adds two hours. For example, 1000123456789 ms gives
        // 1000130656000. The one-second window below then holds whether or not the stored time
        // keeps milliseconds.
        long at = (System.currentTimeMillis() / 1000 + 2 * 3600) * 1000;
        alarmAt(new Date(at));
        // a reboot drops the scheduled alarms; the stored rows stay
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // cancel matches by PendingIntent, so the scheduled entry's own operation removes exactly
        // that alarm.
        am.cancel(alarms.getScheduledAlarms().get(0).operation);
        assertEquals(0, alarms.getScheduledAlarms().size());

        // The app must answer this broadcast by arming the stored row again. Idling lets its
        // receiver run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        long trigger = scheduled.get(0).getTriggerAtMs();
        assertTrue("alarm " + new Date(trigger), trigger >= at && trigger < at + 1000);
        // The re-armed alarm must target MyReceiver, the same receiver that the first test fires.
        assertEquals(MyReceiver.class.getName(), shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
    }

    @Test
    public void alarmOfADeletedChildStartsNoService() {
        Child child = alarmAt(new Date());
        DatabaseHelper db = new DatabaseHelper(app);
        // Deleting the child removes its notification row, so the alarm below still fires but
        // MyReceiver finds nothing due.
        db.deleteChild(child);
        db.closeDB();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
