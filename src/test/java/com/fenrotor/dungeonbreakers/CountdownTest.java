/*
 * Checks the countdown and alarm behaviour that the activity and AlarmManagerService keep in the
 * default shared preferences and show through the system's alarm and notification services. The ad
 * requests reset only their own counters, and the running service advances the counters and
 * notifies when the item count reaches its end. Other tests check the time report sent to Unity
 * each second, one-off alarms set, fired and cancelled, the quiet code-zero alarm while the game
 * is on top, and the service start on boot.
 */
package com.fenrotor.dungeonbreakers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CountdownTest extends GameTestBase {
	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	NotificationManager notifications() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void adRequestsRestartOnlyTheirOwnCount() {
		start();
		// Other counters are seeded with non-zero values so that a reset touching them would show.
		prefs().edit().putInt(AlarmManagerService.AD_COUNT, 420).putInt(AlarmManagerService.AD3_COUNT, 43200).commit();
		activity.requestAd2();
		assertEquals(0, prefs().getInt(AlarmManagerService.AD2_COUNT, -1));
		assertFalse(prefs().getBoolean(AlarmManagerService.AD2_POSSIBLE_ON, true));
		assertEquals(420, prefs().getInt(AlarmManagerService.AD_COUNT, -1));
		assertEquals(43200, prefs().getInt(AlarmManagerService.AD3_COUNT, -1));
		activity.requestAd();
		activity.requestAd3();
		assertEquals(0, prefs().getInt(AlarmManagerService.AD_COUNT, -1));
		assertEquals(0, prefs().getInt(AlarmManagerService.AD3_COUNT, -1));
	}

	@Test
	public void serviceAdvancesCountsAndNotifiesAtTheItemsEnd() throws Exception {
		start();
		activity.requestAd();
		AlarmManagerService.RequestAlarm(activity, MainActivity.class.getName(), "Chest ready", "Come and open it", true);
		// Each counter is set one step below its end: COUNT 10799 and AD2_COUNT 419. One tick of
		// the service must bring them to 10800 and 420 and turn on RECEIVE_ITEM and
		// AD2_POSSIBLE_ON.
		prefs().edit().putInt(AlarmManagerService.COUNT, 10799).putInt(AlarmManagerService.AD2_COUNT, 419).commit();
		// RequestAlarm is expected to have cleared RECEIVE_ITEM before the service starts
		// counting.
		assertFalse(prefs().getBoolean(AlarmManagerService.RECEIVE_ITEM, true));
		ServiceController<AlarmManagerService> service = Robolectric.buildService(AlarmManagerService.class).create();
		try {
			// The service counts on its own, so the test polls until AD3_COUNT has advanced at
			// least once before reading the rest.
			waitFor(() -> prefs().getInt(AlarmManagerService.AD3_COUNT, 0) >= 1);
			assertTrue(prefs().getInt(AlarmManagerService.AD_COUNT, 0) >= 1);
			assertEquals(420, prefs().getInt(AlarmManagerService.AD2_COUNT, 0));
			assertTrue(prefs().getBoolean(AlarmManagerService.AD2_POSSIBLE_ON, false));
			assertTrue(prefs().getBoolean(AlarmManagerService.RECEIVE_ITEM, false));
			assertEquals(10800, prefs().getInt(AlarmManagerService.COUNT, 0));
			waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
			Notification notification = shadowOf(notifications()).getNotification(0);
			assertEquals("Chest ready", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Come and open it", notification.extras.getString(Notification.EXTRA_TEXT));
		} finally {
			// Destroying the service in finally stops its counting even when an assertion fails.
			service.destroy();
		}
	}

	@Test
	public void itemCountWithoutNotifyEndsSilently() throws Exception {
		start();
		// The last argument false asks for no notification; the count must still finish and set
		// RECEIVE_ITEM.
		AlarmManagerService.RequestAlarm(activity, MainActivity.class.getName(), "t", "m", false);
		prefs().edit().putInt(AlarmManagerService.COUNT, 10799).commit();
		ServiceController<AlarmManagerService> service = Robolectric.buildService(AlarmManagerService.class).create();
		try {
			waitFor(() -> prefs().getBoolean(AlarmManagerService.RECEIVE_ITEM, false));
			assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void timeReportEverySecondUntilStopped() throws Exception {
		start();
		String report = await("AndroidManager.onCheckTime");
		// The report is expected as twelve digits followed by the four flag values of
		// AlarmManagerService, separated by "|".
		assertTrue(report, report.matches("\\d{12}\\|" + AlarmManagerService.m_iReceiveItem + "\\|" + AlarmManagerService.m_iAdPossibleOn
				+ "\\|" + AlarmManagerService.m_iAd2PossibleOn + "\\|" + AlarmManagerService.m_iAd3PossibleOn));
		// The thread is taken while the activity lives; destroying the activity must end it within
		// 2.5 seconds.
		Thread thread = timeThread();
		controller.destroy();
		// Nulled after destroy, so the activity is not torn down a second time.
		controller = null;
		thread.join(2500);
		assertFalse(thread.isAlive());
	}

	@Test
	public void oneTimeAlarmIsSetFiredAndCancelled() {
		start();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		long before = System.currentTimeMillis();
		// The delay is 60000 ms and the code 7 is expected to become the notification's id when
		// the alarm fires.
		activity.requestAlarm("Stamina", "Your stamina is full", 60000, 7);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger time is relative to the moment of the call, so it must lie between before +
		// 60000 and now + 60000.
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		shadowOf(alarms).fireAlarm(alarm);
		idle();
		Notification notification = shadowOf(notifications()).getNotification(7);
		assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
		// A fired alarm also vibrates for 300 ms.
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		activity.requestAlarm("a", "b", 1000, 9);
		// Cancelling code 9 must leave nothing scheduled.
		activity.requestAlarmCancel(9);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void codeZeroAlarmIsQuietWhileTheGameIsOnTop() {
		start();
		// The game's own activity is set as the top task, so firing the code-0 alarm must not post
		// a notification.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, MainActivity.class);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		activity.requestAlarm("t", "m", 0, 0);
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		idle();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void bootStartsTheCountdownService() {
		start();
		// Earlier service starts are cleared so the next started service must come from the boot
		// broadcast.
		shadowOf(activity.getApplication()).clearStartedServices();
		// The package is set so the broadcast reaches the app's own receiver.
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
		idle();
		assertEquals(AlarmManagerService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
