/*
 * Runs a background thread that ticks about once a second and advances four countdowns kept in the
 * default shared preferences: a three-hour item timer and three ad timers of seven minutes, seven
 * minutes and twelve hours. Each countdown counts from 0 up to its limit, then sets its flag true.
 * When the item timer completes, a notification is posted if ON_ALARM allows it. The static
 * Request methods reset a countdown to zero and clear its flag; they hold the same class lock as
 * each tick. After every tick the remaining seconds are copied into public static fields that
 * CheckTimeThread reads.
 */
package com.fenrotor.dungeonbreakers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class AlarmManagerService extends Service implements Runnable {
	/**
	 * The worker thread; it is null when not running, and startService creates one only while it
	 * is null.
	 */
	Thread m_thread;
	/**
	 * volatile so that stopService's write is seen by the loop in run on the worker thread.
	 */
	volatile boolean m_bRun;
	
	static final String COUNT = "demonghunter_count";
	static final String MAX_COUNT = "demonghunter_max_count";
	static final String RECEIVE_ITEM = "demonghunter_ReceiveItem";
	/**
	 * The limits count ticks, and the loop ticks about once per second, so each limit is a number
	 * of seconds.
	 */
	static final int RECEIVE_ITEM_COUNT = 10800; //60s x 60m x 3h
	static final String AD_COUNT = "demonghunter_ad_count";
	static final String AD_MAX_COUNT = "demonghunter_ad_max_count";
	static final String AD_POSSIBLE_ON = "demonghunter_ad_PossibleOn";
	static final int AD_POSSIBLE_ON_COUNT = 420; // 60s x 7m
	static final String AD2_COUNT = "demonghunter_ad2_count";
	static final String AD2_MAX_COUNT = "demonghunter_ad2_max_count";
	static final String AD2_POSSIBLE_ON = "demonghunter_ad2_PossibleOn";
	static final int AD2_POSSIBLE_ON_COUNT = 420; // 60s x 7m
	static final String AD3_COUNT = "demonghunter_ad3_count";
	static final String AD3_MAX_COUNT = "demonghunter_ad3_max_count";
	static final String AD3_POSSIBLE_ON = "demonghunter_ad3_PossibleOn";
	static final int AD3_POSSIBLE_ON_COUNT = 43200; // 60s x 60m x 12h
    static final String ON_ALARM = "demonghunter_OnAlarm";
    static final String PACKAGE = "demonghunter_package";
	static final String TITLE = "demonghunter_title";
    static final String MESSAGE = "demonghunter_message";
    
	/**
	 * Static mirrors of the stored state, refreshed on each tick: the m_b fields are true once a
	 * countdown has reached its limit, and the m_i fields hold the seconds left. The initial
	 * values hold until the first tick.
	 */
	public static boolean m_bReceiveItem = true;
	public static int m_iReceiveItem = RECEIVE_ITEM_COUNT;
	public static boolean m_bAdPossibleOn = true;
	public static int m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT;
	public static boolean m_bAd2PossibleOn = true;
	public static int m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT;
	public static boolean m_bAd3PossibleOn = true;
	public static int m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT;
	
	@Override
	public void onCreate() {
		super.onCreate();
		m_thread = null;
		// The thread starts from onCreate, so each service instance gets one thread however many
		// start requests arrive.
		startService();
	}

	@Override
	public void onDestroy() {
		// This blocks until the worker loop exits, which can take up to one sleep plus one tick.
		stopService();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void run() {
		while (m_bRun) {
			// The sleep comes before each tick, so the first tick runs about a second after start;
			// an interrupt is only logged, and the loop goes on while m_bRun is true.
			try { Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The Request methods hold the same class lock, so a reset is never overwritten by a stale tick.
			synchronized (AlarmManagerService.class) { callAutoPlay(); }
		}
	}
		
	private void startService() {
		if(m_thread == null) {
			m_bRun = true;
			m_thread = new Thread(this);
			m_thread.start();
		}
	}

	private void stopService() {
		m_bRun = false;
		// Setting m_bRun false before joining lets run leave its loop after the current tick, so
		// join returns.
		try { m_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_thread = null;	
	}

	/**
	 * One tick: it seeds the preferences if needed, then advances each of the four countdowns by
	 * one and commits after every change.
	 */
	private void callAutoPlay() {
		SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		int iCount = 0;
		// A missing RECEIVE_ITEM key is taken to mean a first run; every countdown is seeded at
		// its limit, so all start out finished with their flags true.
		if(!sharedPreferences.contains(RECEIVE_ITEM))
		{	
			editor.putBoolean(RECEIVE_ITEM, true);
			editor.putInt(COUNT, RECEIVE_ITEM_COUNT);

			editor.putBoolean(AD_POSSIBLE_ON, true);
			editor.putInt(AD_COUNT, AD_POSSIBLE_ON_COUNT);
			
			editor.putBoolean(AD2_POSSIBLE_ON, true);
			editor.putInt(AD2_COUNT, AD2_POSSIBLE_ON_COUNT);
			
			editor.putBoolean(AD3_POSSIBLE_ON, true);
			editor.putInt(AD3_COUNT, AD3_POSSIBLE_ON_COUNT);
			
			editor.commit();
		}

		//Schedule Alarm
		m_bReceiveItem = sharedPreferences.getBoolean(RECEIVE_ITEM, false);
		iCount = sharedPreferences.getInt(COUNT, 0);
		// The remaining time is taken before the increment. For example, a stored count of 10799
		// gives 1, then the count becomes 10800 and the flag turns true; on later ticks it shows 0
		// and the count stops advancing.
		m_iReceiveItem = RECEIVE_ITEM_COUNT - iCount;
		if(iCount < RECEIVE_ITEM_COUNT) {
			iCount++;
			editor.remove(COUNT);
			editor.putInt(COUNT, iCount);
			editor.commit();
			if(RECEIVE_ITEM_COUNT <= iCount)	{
				m_bReceiveItem = true;
				editor.remove(RECEIVE_ITEM);
				editor.putBoolean(RECEIVE_ITEM, m_bReceiveItem);
				editor.commit();

				// If ON_ALARM was never stored, it is treated as true and the notification is
				// posted.
				if(sharedPreferences.getBoolean(ON_ALARM, true))
				{
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG"); 
					wl.acquire(); 

					// The PACKAGE value is used as a fully qualified activity class name for the
					// notification intent; if none is stored, it falls back to this package's
					// MainActivity.
					SetNotification(this,
							sharedPreferences.getString(PACKAGE, getPackageName() + ".MainActivity"), 
							sharedPreferences.getString(TITLE, "Demong Hunter"),
							sharedPreferences.getString(MESSAGE, "Demong Hunter"));

					wl.release(); 
				}
			}
		}

		//Poss Ads
		m_bAdPossibleOn = sharedPreferences.getBoolean(AD_POSSIBLE_ON, false);
		iCount = sharedPreferences.getInt(AD_COUNT, 0);
		m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT - iCount;
		if(iCount < AD_POSSIBLE_ON_COUNT) {
			iCount++;
			editor.remove(AD_COUNT);
			editor.putInt(AD_COUNT, iCount);
			editor.commit();
			if(AD_POSSIBLE_ON_COUNT <= iCount)	{
				m_bAdPossibleOn = true;
				editor.remove(AD_POSSIBLE_ON);
				editor.putBoolean(AD_POSSIBLE_ON, m_bAdPossibleOn);
				editor.commit();
			}
		}

		//Poss Ads2
		m_bAd2PossibleOn = sharedPreferences.getBoolean(AD2_POSSIBLE_ON, false);
		iCount = sharedPreferences.getInt(AD2_COUNT, 0);
		m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT - iCount;
		if(iCount < AD2_POSSIBLE_ON_COUNT) {
			iCount++;
			editor.remove(AD2_COUNT);
			editor.putInt(AD2_COUNT, iCount);
			editor.commit();
			if(AD2_POSSIBLE_ON_COUNT <= iCount)	{
				m_bAd2PossibleOn = true;
				editor.remove(AD2_POSSIBLE_ON);
				editor.putBoolean(AD2_POSSIBLE_ON, m_bAd2PossibleOn);
				editor.commit();
			}
		}

		//Poss Ads3
		m_bAd3PossibleOn = sharedPreferences.getBoolean(AD3_POSSIBLE_ON, false);
		iCount = sharedPreferences.getInt(AD3_COUNT, 0);
		m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT - iCount;
		if(iCount < AD3_POSSIBLE_ON_COUNT) {
			iCount++;
			editor.remove(AD3_COUNT);
			editor.putInt(AD3_COUNT, iCount);
			editor.commit();
			if(AD3_POSSIBLE_ON_COUNT <= iCount)	{
				m_bAd3PossibleOn = true;
				editor.remove(AD3_POSSIBLE_ON);
				editor.putBoolean(AD3_POSSIBLE_ON, m_bAd3PossibleOn);
				editor.commit();
			}
		}
	}
	
	/**
	 * Restarts the first ad countdown: the flag turns false and becomes true again after 420
	 * ticks. The class-level lock keeps a tick from writing a stale count over the reset.
	 */
	public static synchronized void RequestAd(Context context)
	{
		SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.remove(AD_POSSIBLE_ON);
		editor.putBoolean(AD_POSSIBLE_ON, false);
		editor.remove(AD_COUNT);
		editor.putInt(AD_COUNT, 0);
		editor.commit();
	}
	
	public static synchronized void RequestAd2(Context context)
	{
		SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.remove(AD2_POSSIBLE_ON);
		editor.putBoolean(AD2_POSSIBLE_ON, false);
		editor.remove(AD2_COUNT);
		editor.putInt(AD2_COUNT, 0);
		editor.commit();
	}
	
	public static synchronized void RequestAd3(Context context)
	{
		SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.remove(AD3_POSSIBLE_ON);
		editor.putBoolean(AD3_POSSIBLE_ON, false);
		editor.remove(AD3_COUNT);
		editor.putInt(AD3_COUNT, 0);
		editor.commit();
	}
	
	/**
	 * Restarts the three-hour item countdown and stores the notification's activity class name,
	 * title and text, and whether to notify when it completes. All of this happens under the class
	 * lock, so a tick cannot interleave with it.
	 */
	public static synchronized void RequestAlarm(Context context, String strPackageName, String strTitle, String strMessage, boolean isNotify)
	{
		SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.remove(RECEIVE_ITEM);
		editor.putBoolean(RECEIVE_ITEM, false);
		editor.remove(COUNT);
		editor.putInt(COUNT, 0);
		editor.commit();

		editor.remove(ON_ALARM);
		editor.putBoolean(ON_ALARM, isNotify);
		editor.commit();
		
		if(sharedPreferences.getString(PACKAGE, null) != null)
			editor.remove(PACKAGE);
		editor.putString(PACKAGE, strPackageName);
		editor.commit();

		if(sharedPreferences.getString(TITLE, null) != null)
			editor.remove(TITLE);
		editor.putString(TITLE, strTitle);
		editor.commit();

		if(sharedPreferences.getString(MESSAGE, null) != null)
			editor.remove(MESSAGE);
		editor.putString(MESSAGE, strMessage);
		editor.commit();
	}
	
	/**
	 * Vibrates unless the ringer is silent, then posts a notification that opens the activity
	 * named by strPackageName. The id is always 0, so each completion replaces the previous one. A
	 * class that cannot be found, or any other exception, silently drops the notification.
	 */
	private void SetNotification(Context context, String strPackageName, String strTitle, String strMessage) 
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		boolean isVibrate = false;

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
			Intent resultIntent = new Intent(context, Class.forName(strPackageName));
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

			notificationManager.notify(0, noti);
		} 
		catch (Exception e) {}
	}
}
