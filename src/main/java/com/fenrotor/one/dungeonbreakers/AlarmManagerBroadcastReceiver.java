/*
 * Handles three kinds of broadcast. After boot it starts AlarmManagerService, and on a Play
 * install-referrer broadcast it stores the referrer string in default shared preferences. Any
 * other intent is treated as a fired alarm that may post a notification. setOnetimeTimer schedules
 * such an alarm by packing title, message and request code into the extras of a broadcast aimed
 * back at this class; onReceive unpacks them and SetNotification builds the notification.
 * CancelAlarm undoes a schedule by rebuilding the same PendingIntent from the request code alone.
 */
package com.fenrotor.one.dungeonbreakers;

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

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	public AlarmManagerBroadcastReceiver(){}

	public static final String TITLE = "title";
	public static final String MESSAGE = "message";

	private ComponentName mAlarmManagerService;

	@Override
	public void onReceive(Context context, Intent intent) { 

		// Only the referrer branch uses this value, and a referrer broadcast without this extra
		// falls through to the alarm branch below.
		String referrer = intent.getStringExtra("referrer"); 

		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) { 
			Intent notifyIntent = new Intent(context, AlarmManagerService.class); 
			// Any failure to start the service is swallowed, so a boot broadcast does not throw
			// out of onReceive.
			try { 
				mAlarmManagerService = context.startService(notifyIntent); 
			} catch (Exception e) {
			}
		} else if( "com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null ) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			String removePuid = pref.getString("LINK_EVENT_PARENT_UID", "");
			if( removePuid != null ) {
				editor.remove("LINK_EVENT_PARENT_UID");
			}
			// The stored value is overwritten, so only the latest referrer is kept.
			editor.putString("LINK_EVENT_PARENT_UID", referrer);
			editor.commit();   
		}
		else { 

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
			// A partial wake lock keeps the CPU running while the notification is built; both exit
			// paths below release it.
			wl.acquire();

			String strTitle = "Dungeon Breaker! Heroes";
			String strMessage = "Dungeon Breaker! Heroes";

			int iRequestCode = 0;

			// When extras exist, all three values are taken from them. A missing title or message
			// key then yields null instead of the default text, and a missing request code yields
			// 0.
			Bundle extras = intent.getExtras();
			if( extras != null )
			{
				strTitle = extras.getString("strTitle");
				strMessage = extras.getString("strMessage");
				iRequestCode = extras.getInt("iRequestCode");
			}

			// Request code 0 is not shown while the app is in the foreground
			if( iRequestCode == 0 )
			{
				boolean isAppRunning = false;
				ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				// Only the top task is checked: if its top activity belongs to this package, the
				// alarm is dropped with no notification.
				List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
				if (taskList.size() > 0) {
					if( taskList.get(0).topActivity.getPackageName().equals(context.getPackageName()) ) {
						isAppRunning = true;
					}
				}
				if( isAppRunning ) {
					wl.release();
					return;
				}
			}
			// iRequestCode becomes the notification id. Alarms with different codes therefore show
			// separate notifications, and a repeated code replaces the earlier one.
			SetNotification(context, strTitle, strMessage, iRequestCode);
			wl.release();
		}
	}	

	/**
	 * The intent carries no extras, but PendingIntent matching ignores extras, so with the same
	 * request code this finds the alarm set by setOnetimeTimer and cancels both the alarm and the
	 * PendingIntent.
	 */
	public void CancelAlarm(Context context, int iRequestCode)
	{
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, iRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if( sender != null )
		{
			AlarmManager AM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			AM.cancel(sender);
			sender.cancel();
		}
	}

	/**
	 * lTime is a delay in milliseconds added to the wall clock, so 60000 fires one minute from now
	 * and wakes the device. Reusing a request code replaces the earlier alarm's extras and time.
	 */
	public void setOnetimeTimer(Context context, String strTitle, String strMessage, long lTime, int iRequestCode)
	{
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		Bundle extras = new Bundle(); 
		extras.putString ( "strTitle", strTitle);
		extras.putString ( "strMessage", strMessage);
		extras.putInt ( "iRequestCode", iRequestCode);
		intent.putExtras(extras);
		PendingIntent sender = PendingIntent.getBroadcast(context, iRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lTime, sender);
	}

	private void SetNotification(Context context,
			String strTitle, String strMessage, int iRequestCode) {

		// Vibrates for 300 ms in vibrate and normal ringer modes but not in silent. This runs
		// before the try, so it still vibrates when building the notification fails.
		boolean isVibMode = false;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()){
		case AudioManager.RINGER_MODE_SILENT:
			isVibMode = false;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			isVibMode = true;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			isVibMode = true;
			break;
		}

		if( isVibMode == true )
		{
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);
		}

		try{
			PendingIntent contentIntent;

			Intent notificationIntent;
			// The activity class is resolved by name at runtime; if it cannot be found, the
			// exception is swallowed and no notification appears.
			notificationIntent = new Intent(context, Class.forName(context.getPackageName() +  ".MainActivity"));
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			NotificationManager notificationManager= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);		

			builder.setAutoCancel(true);

			// The icon id is looked up by resource name in this package at runtime instead of
			// through a generated constant.
			int icon = context.getResources().getIdentifier("app_icon_noti", "drawable", context.getPackageName());

			builder.setSmallIcon(icon);
			builder.setContentTitle(strTitle);
			builder.setContentText(strMessage);

			bigStyle.bigText(strMessage);
			bigStyle.setBigContentTitle(strTitle);

			builder.setStyle(bigStyle);
			builder.setTicker(strMessage);
			builder.setContentIntent(contentIntent);
			Notification notification = builder.build();
			notificationManager.notify(iRequestCode, notification); 

		} catch (Exception e){

		}
	}
}
