package pt.taltero.medikids.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.Date;

import pt.taltero.medikids.db.DatabaseHelper;

/**
 * Target of every alarm. MyAlarmService finds the due notification by the current time, so the
 * intent carries no extras. A service started this way must go to the foreground, which it does
 * only with a due notification, so an alarm whose notification is gone (its child or episode was
 * deleted, or its episode closed) starts nothing.
 */
public class MyReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		DatabaseHelper db = new DatabaseHelper(context);
		boolean due = db.getNotificationByTimeStamp(new Date()) != null;
		db.closeDB();
		if (due)
			ContextCompat.startForegroundService(context, new Intent(context, MyAlarmService.class));
	}
}
