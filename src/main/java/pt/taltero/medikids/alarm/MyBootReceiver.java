/*
 * Re-registers one wake-up alarm per stored notification each time a broadcast arrives, each alarm
 * sending a broadcast to MyReceiver at that notification's timestamp. The notifications are read
 * once and the database is closed before the loop; each timestamp is split into fields by
 * formatting and rebuilt in a Calendar.
 */
package pt.taltero.medikids.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Notification;

@SuppressWarnings("deprecation")
public class MyBootReceiver extends BroadcastReceiver 
{

	DatabaseHelper db;
	ArrayList<Notification> notifications;
	/**
	 * Overwritten on each loop pass, so after onReceive only the last alarm's intent remains here.
	 */
	PendingIntent pendingIntent;

	@Override
	public void onReceive(Context context, Intent intent) 
	{

		Log.e("debug", "Restarting alarms...");
		db = new DatabaseHelper(context);
		
		notifications = db.getAllNotifications();
		db.closeDB();
		
		for (int i=0; i < notifications.size(); i++)
		{
			// The cast truncates the time, but adding i keeps the request codes distinct among
			// alarms set in one call.
			Intent myIntent = new Intent(context, MyReceiver.class);
			// request code distinto por alarme para nao se substituirem entre si
			pendingIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis() + i, myIntent,0);
			
			
			// getInstance starts from the current time; set() below replaces year through second
			// but leaves the millisecond, so the alarm keeps the current millisecond instead of
			// the stored one.
			Calendar c = Calendar.getInstance();
	        
	    	SimpleDateFormat dday = new SimpleDateFormat("dd");
	    	SimpleDateFormat dmonth = new SimpleDateFormat("MM");
	    	SimpleDateFormat dyear = new SimpleDateFormat("yyyy");
	    	SimpleDateFormat dhour = new SimpleDateFormat("HH");
	    	SimpleDateFormat dminute = new SimpleDateFormat("mm");
	    	SimpleDateFormat dsecond = new SimpleDateFormat("ss");
	    	
	        int day = Integer.parseInt(dday.format(notifications.get(i).getTimestamp()));
	    	int month = Integer.parseInt(dmonth.format(notifications.get(i).getTimestamp()));
	    	int year = Integer.parseInt(dyear.format(notifications.get(i).getTimestamp()));
	    	int hour = Integer.parseInt(dhour.format(notifications.get(i).getTimestamp()));
	    	int minute = Integer.parseInt(dminute.format(notifications.get(i).getTimestamp()));
	    	int second = Integer.parseInt(dsecond.format(notifications.get(i).getTimestamp()));
	        
	    	// Calendar months are zero-based, so a formatted month of "03" becomes 2.
	    	c.set(year, (month - 1), day, hour, minute, second);
	        
	        AlarmManager alarmChecker = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			
			// RTC_WAKEUP wakes the device. An alarm whose time has already passed is delivered at
			// once.
			alarmChecker.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
		}
	}
}
