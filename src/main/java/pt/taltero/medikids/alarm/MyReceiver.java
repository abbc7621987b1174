package pt.taltero.medikids.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Target of every alarm. MyAlarmService finds the due notification by the current time, so the
 * intent carries no extras.
 */
public class MyReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ContextCompat.startForegroundService(context, new Intent(context, MyAlarmService.class));
	}
}
