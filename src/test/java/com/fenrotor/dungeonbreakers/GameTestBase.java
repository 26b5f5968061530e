package com.fenrotor.dungeonbreakers;

import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as Android does and reads the replies Unity gets from the log. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	@After
	public void stop() {
		if (controller != null)
			controller.destroy();
	}

	/** The time thread the activity started and keeps in a private field. */
	Thread timeThread() throws Exception {
		Field field = MainActivity.class.getDeclaredField("m_CheckTimeThread");
		field.setAccessible(true);
		return (Thread) field.get(activity);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls an activity method by name, whatever its access, as Unity does. */
	Object call(String name, String... args) throws Exception {
		return UnityHost.call(activity, name, args);
	}

	/** The messages Unity got for a method, e.g. "AndroidManager.onCheckLVL". */
	static List<String> replies(String method) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith(method + ": "))
				messages.add(item.msg.substring(method.length() + 2));
		return messages;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the method has had n replies, and returns them. */
	static List<String> await(String method, int n) throws Exception {
		waitFor(() -> {
			idle();
			return replies(method).size() >= n;
		});
		return replies(method);
	}

	static String await(String method) throws Exception {
		return await(method, 1).get(0);
	}
}
