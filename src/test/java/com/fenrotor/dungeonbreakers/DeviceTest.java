/*
 * Checks the device bridge that the game's activity offers Unity, using Robolectric shadows for
 * connectivity, audio, vibration, running processes, installed packages and started activities.
 * The tests assert the replies the activity sends, which are read back through replies, and the
 * intents it starts. They cover the network state, vibration, the running-app and cheat-app
 * checks, launching other apps, sharing text and images through FileProvider, and the stored
 * install referrer. FileProvider roots are cleared before each test because they outlive a test's
 * data folders.
 */
package com.fenrotor.dungeonbreakers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends GameTestBase {
	/**
	 * Sets the shadowed state of one network type, connected or disconnected, without touching the
	 * other types.
	 */
	void network(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void networkStateNamesTheConnectedType() {
		start();
		network(ConnectivityManager.TYPE_MOBILE, false);
		network(ConnectivityManager.TYPE_WIFI, true);
		// The argument is appended to the reply name, so "Login" answers under
		// onCheckNetworkStateLogin and "" under onCheckNetworkState.
		activity.requestCheckNetworkState("Login");
		assertEquals(Arrays.asList("TYPE_WIFI"), replies("AndroidManager.onCheckNetworkStateLogin"));
		assertTrue(activity.requestDirectCheckNetworkState());
		assertTrue(activity.requestDirectCheckNetworkWifiState());

		network(ConnectivityManager.TYPE_WIFI, false);
		activity.requestCheckNetworkState("");
		assertEquals(Arrays.asList("TYPE_NONE"), replies("AndroidManager.onCheckNetworkState"));
		assertFalse(activity.requestDirectCheckNetworkState());
		assertFalse(activity.requestDirectCheckNetworkWifiState());
	}

	@Test
	public void vibratesUnlessSilent() {
		start();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		activity.requestVibrate(250);
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		activity.requestVibrate(700);
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
	}

	/**
	 * Replaces the whole list of running processes; each is given pid 1.
	 */
	void running(String... processNames) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String name : processNames)
			processes.add(new ActivityManager.RunningAppProcessInfo(name, 1, null));
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.processName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void runningAppsAndCheatCheck() {
		start();
		running("com.android.phone", "com.kakao.talk");
		// Each process name is followed by "|", including the last.
		assertEquals("com.android.phone|com.kakao.talk|", activity.requestRunningApp());
		// None of these filter parts ("null", the empty part, "com.line") matches an installed
		// app, so no reply is sent.
		activity.requestCheckApp("null||com.line");
		assertTrue(replies("AndroidManager.onCheckApp").isEmpty());

		install("com.kakao.talk", "KakaoTalk");
		// The filter part "kakao" matches the installed com.kakao.talk, which is expected to be
		// reported as package|label|en.
		activity.requestCheckApp("com.line|kakao");
		// com.cih.game_cih is in CDefine.app_list and is running, so it is reported even with an
		// empty filter.
		install("com.cih.game_cih", "GameCIH");
		running("com.cih.game_cih");
		activity.requestCheckApp("");
		// The expected replies include com.forpda.lp with an empty label after this check, while
		// only the game's own process is running.
		install("com.forpda.lp", "Patcher");
		running("com.fenrotor.dungeonbreakers");
		activity.requestCheckApp("");
		assertEquals(Arrays.asList("com.kakao.talk|KakaoTalk|en", "com.cih.game_cih|GameCIH|en", "com.forpda.lp||en"), replies("AndroidManager.onCheckApp"));
	}

	@Test
	public void launchesOnlyKnownPackagesOnRun() {
		start();
		// An unknown package gets the reply "none" and starts nothing.
		activity.requestLaunchForPackage("com.example.none", "Run");
		ComponentName game = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, filter);
		// "Check" only reports the package as valid; it must not start its activity.
		activity.requestLaunchForPackage("com.example.other", "Check");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// "Run" with a package that has a launcher activity starts that activity.
		activity.requestLaunchForPackageAdd("com.example.other", "Run");
		assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
		assertEquals(Arrays.asList("com.example.none|Run|none", "com.example.other|Check|valid", "com.example.other|Run|valid"),
				replies("AndroidManager.onLaunchForPackage"));
	}

	@Test
	public void shareLinkOpensAPlainTextChooser() {
		start().requestLinkEvent("Subject", "Title", "Join me", "Share with");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** FileProvider keeps its roots for the process; each test has its own data folder. */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		// sCache is a static field, so it is read with a null receiver and cleared in place.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	static void write(File file, int bytes) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes zero bytes; a size of 0 makes the file count as empty for sharing.
			out.write(new byte[bytes]);
		}
	}

	Uri sharedUri() {
		// The started activity is the chooser; the image send intent is inside it, and its stream
		// is the shared Uri.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void shareImageTakesTheFirstNonEmptyFile() throws Exception {
		start();
		// The copy in files is empty and the copy in cache is not, so the cache copy must be
		// shared. Only the file name of the given path counts, since "/sdcard/Pictures/shot.png"
		// resolves to cache/shot.png.
		write(new File(activity.getFilesDir(), "shot.png"), 0);
		write(new File(activity.getCacheDir(), "shot.png"), 10);
		activity.requestShare("s", "t", "x", "/sdcard/Pictures/shot.png", "Share");
		assertEquals("content://com.fenrotor.dungeonbreakers/cache/shot.png", sharedUri().toString());
		// Once the files copy is non-empty it wins over the cache copy.
		write(new File(activity.getFilesDir(), "shot.png"), 10);
		activity.requestShare("s", "t", "x", "shot.png", "Share");
		assertEquals("content://com.fenrotor.dungeonbreakers/files/shot.png", sharedUri().toString());
	}

	@Test
	public void screenShotStartsTheFirstMatchingApp() throws Exception {
		start();
		write(new File(activity.getFilesDir(), "shot.png"), 10);
		// No app matches "com.kakao" yet, so the reply is the prefix plus "Fail" and nothing
		// starts.
		activity.requestScreenShot("s", "t", "x", "shot.png", "com.kakao");
		ComponentName chat = new ComponentName("com.kakao.talk", "com.kakao.talk.Share");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, filter);
		// With com.kakao.talk now accepting image sends, its activity is started directly and the
		// reply is the prefix plus "Success".
		activity.requestScreenShot("s", "t", "x", "shot.png", "com.kakao");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(chat, started.getComponent());
		assertEquals("content://com.fenrotor.dungeonbreakers/files/shot.png", started.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals(Arrays.asList("com.kakaoFail", "com.kakaoSuccess"), replies("AndroidManager.onRequestScreenShot"));
	}

	@Test
	public void installReferrerIsStoredAndReturned() {
		start();
		// Before any referrer broadcast the stored value is the empty string.
		assertEquals("", activity.getLinkEventParentUID());
		// The referrer extra of the Play install broadcast is stored and later returned unchanged.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()).putExtra("referrer", "uid-7731"));
		idle();
		assertEquals("uid-7731", activity.getLinkEventParentUID());
	}
}
