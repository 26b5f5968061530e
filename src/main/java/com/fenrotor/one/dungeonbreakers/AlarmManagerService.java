/*
 * Runs a background thread that ticks once per second while the service lives, advancing four
 * countdowns stored in default shared preferences. These are an item-receive timer of 10800
 * seconds and three ad-availability timers of 420, 420 and 43200 seconds. Each tick copies the
 * remaining seconds into public static fields that other code reads, and when the item timer
 * finishes it may post a notification. The static Request methods restart a timer by zeroing its
 * count and clearing its ready flag. They and the per-tick update lock the class object, so a
 * reset never interleaves with a tick.
 */
package com.fenrotor.one.dungeonbreakers;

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

public class AlarmManagerService extends Service implements Runnable 
{
	Thread m_thread;

	@Override 
	public IBinder onBind(Intent intent) { 
		// Returns null, so the service cannot be bound and runs only as a started service.
		return null; 
	} 

	@Override 
	public void onCreate() { 
		super.onCreate();
		m_thread = null;
		// Starting the thread in onCreate rather than onStart means repeated start requests reuse
		// the one running thread.
		startService();
	} 

	@Override 
	public void onDestroy() { 
		// Stops the loop and waits for the thread to finish its current tick before the service is
		// torn down.
		stopService();
		super.onDestroy(); 
	}

	@Override public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Declared volatile so the loop thread sees the false written by stopService.
	 */
	volatile boolean m_bRun;

	@Override
	public void run() {

		// The sleep comes first, so the first tick happens about one second after the thread
		// starts; an interrupt only shortens that wait.
		while (m_bRun){
			try{
				Thread.sleep(1000);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}

			// オートプレイ呼び出し				
			synchronized (AlarmManagerService.class) { callAutoPlay(); }
		}
	}

	// 監視スレッドを開始
	private void startService(){		
		// This guard keeps a second call from starting another thread while one exists.
		if (m_thread == null){
			m_bRun = true;
			m_thread = new Thread(this);
			m_thread.start();
		}
	}

	// 監視スレッドを停止
	private void stopService(){
		m_bRun = false;
		try{
			m_thread.join();
		}catch (InterruptedException e){
			e.printStackTrace();
		}
		m_thread = null;
	}

	// DB保存用名前
	static final String MAX_COUNT = "demonghunter_max_count";
	static final String COUNT = "demonghunter_count";
	static final String RECEIVE_ITEM = "demonghunter_ReceiveItem";
	static final String ON_ALARM = "demonghunter_OnAlarm";
	static final String PACKAGE = "demonghunter_package";
	static final String TITLE = "demonghunter_title";
	static final String MESSAGE = "demonghunter_message";

	// アイテム獲得(秒単位)
	static final int RECEIVE_ITEM_COUNT = 180*60;

	/**
	 * These are static, and until the first tick they hold the full durations rather than values
	 * from preferences.
	 */
	public static boolean m_bReceiveItem = true;
	public static int m_iReceiveItem = RECEIVE_ITEM_COUNT;

	// 広告
	static final String AD_MAX_COUNT = "demonghunter_ad_max_count";
	static final String AD_COUNT = "demonghunter_ad_count";
	static final String AD_POSSIBLE_ON = "demonghunter_ad_PossibleOn";

	// 広告表示可能までの時間(秒単位)
	static final int AD_POSSIBLE_ON_COUNT = 7*60;

	public static boolean m_bAdPossibleOn = true;
	public static int m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT;

	// 広告
	static final String AD2_MAX_COUNT = "demonghunter_ad2_max_count";
	static final String AD2_COUNT = "demonghunter_ad2_count";
	static final String AD2_POSSIBLE_ON = "demonghunter_ad2_PossibleOn";

	// 広告表示可能までの時間(秒単位)
	static final int AD2_POSSIBLE_ON_COUNT = 7*60;

	public static boolean m_bAd2PossibleOn = true;
	public static int m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT;

	// 広告
	static final String AD3_MAX_COUNT = "demonghunter_ad3_max_count";
	static final String AD3_COUNT = "demonghunter_ad3_count";
	static final String AD3_POSSIBLE_ON = "demonghunter_ad3_PossibleOn";

	// 広告表示可能までの時間(秒単位)
	static final int AD3_POSSIBLE_ON_COUNT = 720*60;

	public static boolean m_bAd3PossibleOn = true;
	public static int m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT;

	/**
	 * Each countdown follows one pattern: remaining equals the full duration minus the stored
	 * count, computed before the increment. The count then rises by one per tick until it reaches
	 * the duration, and on that tick the ready flag is stored true. For example, after
	 * RequestAlarm zeroes the item count, the first tick reports 10800 remaining and stores 1. The
	 * tick that stores 10800 sets the flag and may notify, and later ticks report 0 and write
	 * nothing.
	 */
	private void callAutoPlay(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		// On first run every timer is seeded as already finished, with its flag true and its count
		// at the full duration, so all report 0 remaining until a Request method resets one.
		if( !pref.contains(RECEIVE_ITEM) ){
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

		m_bReceiveItem = pref.getBoolean(RECEIVE_ITEM, false);
		int iCount = pref.getInt(COUNT, 0);

		m_iReceiveItem = RECEIVE_ITEM_COUNT - iCount;

		// アイテム獲得（通知）
		if( iCount < RECEIVE_ITEM_COUNT ) {
			iCount = iCount + 1;
			editor.remove(COUNT);
			editor.putInt(COUNT, iCount);
			editor.commit();   

			if( RECEIVE_ITEM_COUNT <= iCount) {
				m_bReceiveItem = true;
				editor.remove(RECEIVE_ITEM);
				editor.putBoolean(RECEIVE_ITEM, m_bReceiveItem);
				editor.commit();   

				// Notifying on completion defaults to enabled when RequestAlarm has never stored
				// this preference.
				boolean bOnAlarm = pref.getBoolean(ON_ALARM, true);
				if( bOnAlarm )
				{

					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
					wl.acquire();

					// These values come from the last RequestAlarm, and the package value is used
					// as a fully qualified activity class name.
					String strPackageName = pref.getString(PACKAGE, getPackageName() + ".MainActivity");
					String strTitle = pref.getString(TITLE, "Demong Hunter");
					String strMessage = pref.getString(MESSAGE, "Demong Hunter");

					SetNotification(this, strPackageName, strTitle, strMessage);
					wl.release();
				}
			}
		}

		// 広告表示可否をチェック
		m_bAdPossibleOn = pref.getBoolean(AD_POSSIBLE_ON, false);
		int iPossibleOnCount = pref.getInt(AD_COUNT, 0);

		m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT - iPossibleOnCount;

		if( iPossibleOnCount < AD_POSSIBLE_ON_COUNT ) {
			iPossibleOnCount = iPossibleOnCount + 1;

			editor.remove(AD_COUNT);
			editor.putInt(AD_COUNT, iPossibleOnCount);
			editor.commit();   

			if( AD_POSSIBLE_ON_COUNT <= iPossibleOnCount) {
				m_bAdPossibleOn = true;
				editor.remove(AD_POSSIBLE_ON);
				editor.putBoolean(AD_POSSIBLE_ON, m_bAdPossibleOn);
				editor.commit();   
			}
		}

		// 広告表示可否をチェック
		m_bAd2PossibleOn = pref.getBoolean(AD2_POSSIBLE_ON, false);
		int iPossibleOn2Count = pref.getInt(AD2_COUNT, 0);

		m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT - iPossibleOn2Count;

		if( iPossibleOn2Count < AD2_POSSIBLE_ON_COUNT ) {
			iPossibleOn2Count = iPossibleOn2Count + 1;

			editor.remove(AD2_COUNT);
			editor.putInt(AD2_COUNT, iPossibleOn2Count);
			editor.commit();   

			if( AD2_POSSIBLE_ON_COUNT <= iPossibleOn2Count) {
				m_bAd2PossibleOn = true;
				editor.remove(AD2_POSSIBLE_ON);
				editor.putBoolean(AD2_POSSIBLE_ON, m_bAd2PossibleOn);
				editor.commit();   
			}
		}

		// 広告表示可否をチェック
		m_bAd3PossibleOn = pref.getBoolean(AD3_POSSIBLE_ON, false);
		int iPossibleOn3Count = pref.getInt(AD3_COUNT, 0);

		m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT - iPossibleOn3Count;

		if( iPossibleOn3Count < AD3_POSSIBLE_ON_COUNT ) {
			iPossibleOn3Count = iPossibleOn3Count + 1;

			editor.remove(AD3_COUNT);
			editor.putInt(AD3_COUNT, iPossibleOn3Count);
			editor.commit();   

			if( AD3_POSSIBLE_ON_COUNT <= iPossibleOn3Count) {
				m_bAd3PossibleOn = true;
				editor.remove(AD3_POSSIBLE_ON);
				editor.putBoolean(AD3_POSSIBLE_ON, m_bAd3PossibleOn);
				editor.commit();   
			}
		}
	}

	// 広告リクエスト
	public static synchronized void RequestAd(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		// Puts the first ad timer back to not ready with count 0, so the next tick reports 420
		// seconds remaining.
		editor.remove(AD_POSSIBLE_ON);
		editor.putBoolean(AD_POSSIBLE_ON, false);
		editor.remove(AD_COUNT);
		editor.putInt(AD_COUNT, 0);
		editor.commit();   
	}

	/**
	 * Applies the same reset to the second ad timer, which again takes 420 ticks to finish.
	 */
	public static synchronized void RequestAd2(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		editor.remove(AD2_POSSIBLE_ON);
		editor.putBoolean(AD2_POSSIBLE_ON, false);
		editor.remove(AD2_COUNT);
		editor.putInt(AD2_COUNT, 0);
		editor.commit();   
	}

	/**
	 * Applies the same reset to the third timer, which then takes 43200 ticks to finish.
	 */
	public static synchronized void RequestAd3(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		editor.remove(AD3_POSSIBLE_ON);
		editor.putBoolean(AD3_POSSIBLE_ON, false);
		editor.remove(AD3_COUNT);
		editor.putInt(AD3_COUNT, 0);
		editor.commit();   
	}

	// 通知リクエスト
	public static synchronized void RequestAlarm(Context context, String strPackageName, String strTitle, String strMessage, boolean bOnAlarm) {
		// Restarts the item countdown and saves the settings used when it finishes: whether to
		// notify, the activity class to open, and the title and message.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		//残量リセット
		editor.remove(RECEIVE_ITEM);
		editor.putBoolean(RECEIVE_ITEM, false);
		editor.remove(COUNT);
		editor.putInt(COUNT, 0);
		editor.commit();   

		//通知フラグセット
		editor.remove(ON_ALARM);
		editor.putBoolean(ON_ALARM, bOnAlarm);
		editor.commit();   

		//パッケージ名
		String prePackageName = pref.getString(PACKAGE, null);
		if( prePackageName != null ) {
			editor.remove(PACKAGE);
		}
		editor.putString(PACKAGE, strPackageName);
		editor.commit();   

		//タイトル
		String preTitle = pref.getString(TITLE, null);
		if( preTitle != null ) {
			editor.remove(TITLE);
		}
		editor.putString(TITLE, strTitle);
		editor.commit();   

		//メッセージ
		String preMessage = pref.getString(MESSAGE, null);
		if( preMessage != null ) {
			editor.remove(MESSAGE);
		}
		editor.putString(MESSAGE, strMessage);
		editor.commit();   

	}

	// 通知作成
	private void SetNotification(Context context,
			String strPackageName, String strTitle, String strMessage) {

		// Vibrates for 300 ms unless the ringer is silent, before and independently of whether the
		// notification can be built.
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

			// Class.forName uses the stored name, so a name that is not a loadable class ends in
			// the swallowed exception and no notification.
			notificationIntent = new Intent(context, Class.forName(strPackageName));
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	

			NotificationManager notificationManager= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			builder.setAutoCancel(true);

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
			// The notification id is always 0, so each completion replaces the previous one, and
			// it shares id 0 with receiver alarms scheduled with request code 0.
			notificationManager.notify(0, notification); 

		} catch (Exception e){

		}
	}
}
