/*
 * Checks MainActivity's runtime-permission requests: the first-run walk over storage and phone
 * state, and the separate storage, movie and account checks. Requests are read from the shadow
 * activity. Answers are dispatched with UnityHost.answerPermissions as the system would deliver
 * them. Granting on the shadow application is a separate step that makes later checks see the
 * permission as held. Replies are read from the Unity log by method name.
 */
package com.fenrotor.dungeonbreakers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PermissionTest extends GameTestBase {
	static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
	static final int[] DENIED = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };

	ShadowActivity.PermissionsRequest lastRequest() {
		return shadowOf(activity).getLastRequestedPermission();
	}

	/**
	 * Only delivers the result and leaves what the device holds unchanged. A test can therefore
	 * answer GRANTED without granting, as storageChecksAndCountsDenials does.
	 */
	void answer(int requestCode, String[] permissions, int[] results) {
		UnityHost.answerPermissions(activity, requestCode, permissions, results);
	}

	void grant(String... permissions) {
		shadowOf(activity.getApplication()).grantPermissions(permissions);
	}

	@Test
	public void firstRunWalkAsksStorageThenPhoneOnePerCall() throws Exception {
		// idle runs the posted work so the request and its toast happen. The toast starts with
		// "1/2", the first of two steps.
		start().checkPermission();
		idle();
		assertEquals(Arrays.asList(STORAGE), Arrays.asList(lastRequest().requestedPermissions));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1/2\n"));

		// Storage is granted before the answer so the walk sees it held. The second step asks for
		// phone state alone, with the same request code 100 and a "2/2" toast built from the named
		// string resource.
		grant(STORAGE);
		answer(100, STORAGE, GRANTED);
		idle();
		assertArrayEquals(new String[]{ Manifest.permission.READ_PHONE_STATE }, lastRequest().requestedPermissions);
		assertEquals(100, lastRequest().requestCode);
		assertEquals("2/2\n" + activity.getString(activity.getResources().getIdentifier("txt_check_permission_phone_state", "string", activity.getPackageName())),
				ShadowToast.getTextOfLatestToast());
		// Granted storage replies "YES_STORAGE" while the walk goes on. Denying phone state then
		// gives the second reply, "NO".
		assertEquals("YES_STORAGE", await("AndroidManager.onCheckPermissionAll"));

		answer(100, new String[]{ Manifest.permission.READ_PHONE_STATE }, new int[]{ PackageManager.PERMISSION_DENIED });
		assertEquals("NO", replies("AndroidManager.onCheckPermissionAll").get(1));
	}

	@Test
	public void walkSkipsStorageDeniedForGood() {
		start();
		// A stored 1 under "WRITE_EXTERNAL_STORAGE" in the default preferences makes the walk skip
		// storage. The first call requests nothing, and the second asks for phone state alone with
		// a "1/1" toast.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("WRITE_EXTERNAL_STORAGE", 1).commit();
		activity.checkPermission();
		assertNull(lastRequest());
		activity.checkPermission();
		idle();
		assertArrayEquals(new String[]{ Manifest.permission.READ_PHONE_STATE }, lastRequest().requestedPermissions);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1/1\n"));
	}

	@Test
	public void storageChecksAndCountsDenials() throws Exception {
		start();
		// With no request made yet, the answer is "NO". After a denial it is "NO_RATIONALE" while
		// the rationale flag is false, and "NO" again once the rationale is set to show.
		assertEquals("NO", activity.IsPermissionStorage());
		activity.checkPermissionStorage();
		assertEquals(104, lastRequest().requestCode);
		answer(104, STORAGE, DENIED);
		assertEquals("NO", await("AndroidManager.onCheckPermissionStorage"));
		assertEquals("NO_RATIONALE", activity.IsPermissionStorage());
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertEquals("NO", activity.IsPermissionStorage());

		// Answered GRANTED but not yet held, storage replies "YES_STORAGE". The next check, with
		// the permission held, replies "YES" with no new answer.
		answer(104, STORAGE, GRANTED);
		grant(STORAGE);
		activity.checkPermissionStorage();
		assertEquals(Arrays.asList("NO", "YES_STORAGE", "YES"), replies("AndroidManager.onCheckPermissionStorage"));
		assertEquals("YES", activity.IsPermissionStorage());

		// The settings intent opens this app's own details page, addressed by its package.
		activity.requestGotoSetting();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.fenrotor.dungeonbreakers", settings.getDataString());
	}

	@Test
	public void movieStorageRepliesPerResult() throws Exception {
		start().checkPermissionMovie();
		assertEquals(101, lastRequest().requestCode);
		// The movie check uses request code 101. Each answer gives one reply, and the later check
		// with the permission held gives "YES".
		answer(101, STORAGE, DENIED);
		answer(101, STORAGE, GRANTED);
		grant(STORAGE);
		activity.checkPermissionMovie();
		assertEquals(Arrays.asList("NO", "YES_STORAGE", "YES"), replies("AndroidManager.onCheckPermissionMovie"));
	}

	@Test
	public void accountRepliesPerResult() throws Exception {
		start().checkPermissionAccount();
		assertEquals(102, lastRequest().requestCode);
		// The account check uses request code 102 and asks for GET_ACCOUNTS alone. A denial
		// replies "NO", and the check after granting replies "YES".
		answer(102, new String[]{ Manifest.permission.GET_ACCOUNTS }, new int[]{ PackageManager.PERMISSION_DENIED });
		grant(Manifest.permission.GET_ACCOUNTS);
		activity.checkPermissionAccount();
		assertEquals(Arrays.asList("NO", "YES"), replies("AndroidManager.onCheckPermissionAccount"));
	}
}
