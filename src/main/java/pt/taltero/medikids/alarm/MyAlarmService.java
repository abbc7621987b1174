package pt.taltero.medikids.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.MainActivity;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Notification;

/**
 * Shows the stored notification whose timestamp matches the current time. The work runs in
 * onCreate, and the service then stops, so each alarm creates it anew.
 */
public class MyAlarmService extends Service {
	private NotificationManager mManager;
	private WakeLock mWakeLock;

	DatabaseHelper db;
	Notification db_notif;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.e("debug", "alarm fired");
		
		PowerManager pManag = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	    // The wake lock is held from creation until onDestroy releases it, once the alarm is handled.
	    mWakeLock = pManag.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyTag");
	    mWakeLock.acquire();
	    
	    Calendar cal = Calendar.getInstance();

		db = new DatabaseHelper(this);

		// The matched notification is deleted before it is shown, so it cannot be shown a second
		// time.
		db_notif = db.getNotificationByTimeStamp(cal.getTime());
		if (db_notif != null)
			db.deleteNotification(db_notif.getId());

		db.closeDB();

		// With no match, nothing is shown and startForeground is not called.
		if (db_notif != null) {

			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel channel = null;
			// Channels exist only from Android O. Creating a channel with an ID that already
			// exists does not add a second one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_DEFAULT;

				channel = new NotificationChannel(MediKidConfig.NOTIFICATION_CHANNEL_ID, MediKidConfig.NOTIFICATION_CHANNEL_ID, importance);
				channel.enableLights(true);
				channel.setLightColor(Color.RED);
				channel.setShowBadge(true);
				channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(channel);
			}

			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			android.app.Notification notification = new NotificationCompat.Builder(this, MediKidConfig.NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(db_notif.getMessage())
					.setSound(alarmSound)
					.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
					.setLights(Color.RED, 3000, 3000)
					.setContentIntent(intent)
					.build();

			// Every alarm uses notification ID 1, so a later notification replaces the one already
			// shown.
			startForeground(1, notification);
			Log.e("debug", "notification show");
		}

		// The notification is detached so it stays shown once the service stops; stopping lets
		// onDestroy release the wake lock and the next alarm run onCreate again.
		stopForeground(STOP_FOREGROUND_DETACH);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWakeLock.release();
	}
}
