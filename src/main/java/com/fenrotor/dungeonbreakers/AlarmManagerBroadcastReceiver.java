/*
 * Reacts to three kinds of broadcast: on boot it starts AlarmManagerService, and on an
 * install-referrer broadcast it stores the referrer extra in the default shared preferences. Any
 * other intent is treated as a fired alarm and posts a notification. setOnetimeTimer schedules
 * such alarms as broadcasts back to this class, keyed by a request code. The same request code
 * also selects the alarm CancelAlarm removes and the notification id, so reusing a code replaces
 * the earlier alarm and notification.
 */
package com.fenrotor.dungeonbreakers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver  {
	public static final String TITLE="title";
	public static final String MESSAGE="message";
	/**
	 * Receives the component name returned by startService in the boot branch.
	 */
	private ComponentName mAlarmManagerService;

	@Override 
	public void onReceive(Context context, Intent intent) {
		// Read before the action is known; only the install-referrer branch uses it, and a null
		// value sends that broadcast to the alarm branch instead.
		String strPackage = intent.getStringExtra("referrer");
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			try {
				// Starting the service on boot restarts its per-second counter thread; any
				// exception is swallowed so the receiver still returns normally.
				mAlarmManagerService = context.startService(new Intent(context, AlarmManagerService.class));
			} catch (Exception e) {
			}
		}
		else if("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())
				&& strPackage != null) {
			SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(sharedPreferences.getString("LINK_EVENT_PARENT_UID", "") != null)
				editor.remove("LINK_EVENT_PARENT_UID");
			// The referrer value replaces whatever was stored under this key before.
			editor.putString("LINK_EVENT_PARENT_UID", strPackage);
			editor.commit();
		}
		else{
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the notification is built; both
			// branches below release it.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG"); 
			wl.acquire(); 

			// These defaults apply only when the intent has no extras; a bundle missing a key
			// yields null strings and request code 0.
			String strTitle = "Dungeon Breaker! Heroes";
			String strMessage = "Dungeon Breaker! Heroes";
			int iRequestCode = 0;
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				strTitle = bundle.getString("strTitle");
				strMessage = bundle.getString("strMessage");
				iRequestCode = bundle.getInt("iRequestCode");
			}

			// Skip the notification while the app itself is in the foreground
			boolean bRunning = false;
			// Only request code 0 is suppressed while this app's activity is on top; alarms with
			// any other code always notify, e.g. code 3 posts even while the app is open.
			if(0 == iRequestCode)
			{
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Asking for one task returns at most the top task, whose top activity decides
				// whether the app is in front.
				List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
				if(taskInfo.size() > 0)
				{
					if(taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName()))
						bRunning = true;
				}
			}

			if(bRunning)
				wl.release(); 
			else
			{
				// The request code doubles as the notification id, so alarms with different codes
				// show separate notifications.
				SetNotification(context, strTitle, strMessage, iRequestCode);
				wl.release();
			}
		}
	}

	public void CancelAlarm(Context context, int iRequestCode) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// The intent matches the one setOnetimeTimer builds, since extras do not count toward
		// PendingIntent matching, so the same request code finds that alarm's PendingIntent.
		final PendingIntent pIntent = PendingIntent.getBroadcast(context, iRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(pIntent != null)
		{
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pIntent);
			pIntent.cancel();
		}
	}

	/**
	 * lTime is an offset in milliseconds from now, not an absolute time; e.g. 3600000 fires one
	 * hour later on the wall clock and wakes the device.
	 */
	public void setOnetimeTimer(Context context, String strTitle, String strMessage, long lTime, int iRequestCode) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		Bundle bundle = new Bundle();

		bundle.putString("strTitle", strTitle);
		bundle.putString("strMessage", strMessage);
		bundle.putInt("iRequestCode", iRequestCode);

		intent.putExtras(bundle);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this code, and
		// setting an alarm for an equal PendingIntent replaces the earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, iRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+lTime, sender);
	}

	private void SetNotification(Context context, String strTitle, String strMessage, int iRequestCode) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		boolean isVibrate = false;

		// Normal and vibrate modes both give a 300 ms vibration; silent mode gives none.
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_NORMAL:
		case AudioManager.RINGER_MODE_VIBRATE:
			isVibrate = true;
			break;
		}
		if(isVibrate) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
		}
		try {
			// The activity is looked up by name as the package name plus ".MainActivity"; if no
			// such class exists, the catch below drops the notification silently.
			Intent resultIntent = new Intent(context, Class.forName(context.getPackageName() + ".MainActivity"));
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(strMessage);
			bigTextStyle.setBigContentTitle(strTitle);

			Notification noti = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setSmallIcon(context.getResources().getIdentifier("app_icon_noti", "drawable", context.getPackageName()))
			.setContentTitle(strTitle)
			.setContentText(strMessage)
			.setStyle(bigTextStyle)
			.setTicker(strMessage)
			.setContentIntent(contentIntent).build();

			notificationManager.notify(iRequestCode, noti);
		} 
		catch (Exception e) {}
	}
}
