/*
 * Checks what MainActivity sets up at start and the simple calls Unity makes on it. At start that
 * means immersive mode, the Games client, the alarm service, the time thread and a hidden web
 * view. The calls are sound on and off, toasts, alert dialogs, and the language, runtime, licence,
 * version and signature replies. It also covers how the web view loads pages and passes on
 * messages from its JavaScript bridge. Replies are read with await, which runs the main looper
 * until they arrive.
 */
package com.fenrotor.dungeonbreakers;

import android.app.AlertDialog;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends GameTestBase {
	/**
	 * Searches the view tree depth-first and returns the first WebView, or null when there is
	 * none.
	 */
	static WebView findWebView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void startBringsUpEveryPart() throws Exception {
		start();
		assertSame(activity, UnityPlayer.currentActivity);
		// Only these three flags are masked, so other visibility bits the activity sets do not
		// fail the check.
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
		assertNotNull(activity.mGoogleApiClient);
		// Robolectric only records started services, so the first recorded one is checked by its
		// class name.
		assertEquals(AlarmManagerService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(timeThread().isAlive());
		assertEquals(View.GONE, findWebView(activity.getWindow().getDecorView()).getVisibility());
	}

	@Test
	public void soundIsOnUntilSetOffAndTheBellShips() throws Exception {
		start();
		assertTrue(activity.IsSoundOn());
		activity.requestSetFX("false");
		assertFalse(activity.IsSoundOn());
		activity.requestSetFX("true");
		assertTrue(activity.IsSoundOn());
		// openFd works only on assets stored uncompressed. A length above 44 bytes shows the bell
		// has more than a header's worth of data.
		assertTrue(activity.getAssets().openFd("fenrotor_bell.wav").getLength() > 44);
	}

	@Test
	public void toastsShowTheTextShortAndLong() {
		start();
		// idle lets the posted toast show before the latest toast is read.
		activity.showMessage("short one");
		idle();
		assertEquals("short one", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		activity.showMessageLong("long one");
		idle();
		assertEquals("long one", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void complainShowsAnAlertWithOk() {
		start();
		activity.complain("Purchase failed");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Purchase failed", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void expiryIsPast() {
		assertTrue(start().ExpirePlusApi());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void languageIsTheBareCode() throws Exception {
		// The ko-rKR qualifiers set the device locale, and the reply is the language alone,
		// without the region.
		start().requestDefaultLanguage();
		assertEquals("ko", await("AndroidManager.onDefaultLanguage"));
	}

	@Test
	public void runtimeModeIsSdkAndVm() throws Exception {
		start().requestCheckRuntimeMode();
		// The reply is a fixed "35", a bar, then the JVM's java.vm.version.
		assertEquals("35|" + System.getProperty("java.vm.version"), await("AndroidManager.onCheckRuntimeMode"));
	}

	@Test
	public void licenceServerRefuses() throws Exception {
		start().requestCheckLVL("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
		// The expected reply is exactly "dontAllow:561".
		assertEquals("dontAllow:561", await("AndroidManager.onCheckLVL"));
	}

	@Test
	public void versionAndSignatureReplies() throws Exception {
		start();
		// ANDROID_ID is set before the request because it is the last field of the reply. The
		// fields are package, version name, version code, country, APK size in bytes, and the id,
		// joined by bars.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		activity.requestCheckVersion();
		long apkBytes = new File(activity.getApplicationInfo().publicSourceDir).length();
		assertEquals("com.fenrotor.dungeonbreakers|1.0|1|US|" + apkBytes + "|a1b2c3", await("AndroidManager.onCheckVersion"));
		assertTrue(apkBytes > 0);

		// Replaces the package's signatures with one made from the bytes of "abc", so the reply
		// comes from a known signature. The expected text ends in a newline.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[]{ new Signature("abc".getBytes()) };
		activity.requestCheckSign();
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=\n", await("AndroidManager.onCheckSign"));
	}

	@Test
	public void webViewLoadsOnceAndHandsOnPageMessages() throws Exception {
		start();
		WebView web = findWebView(activity.getWindow().getDecorView());
		// Of two calls made before the looper runs, only the first URL is loaded. The first and
		// last of the four numbers become the left and bottom margins.
		activity.updateWebView("https://example.com/a", false, true, 1, 2, 3, 4);
		activity.updateWebView("https://example.com/b", false, true, 1, 2, 3, 4);
		idle();
		assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) web.getLayoutParams();
		assertEquals(1, params.leftMargin);
		assertEquals(4, params.bottomMargin);
		// With the two flags the other way round, the new URL loads and the view is hidden.
		activity.updateWebView("https://example.com/c", true, false, 1, 2, 3, 4);
		idle();
		assertEquals("https://example.com/c", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());

		// With no message queued yet, the poll gives null.
		assertNull(activity.pollWebViewMessage());
		// The bridge is registered as "UnityInterface". It needs @JavascriptInterface on
		// pushMessage, because from API 17 pages can only call annotated methods.
		Object bridge = shadowOf(web).getJavascriptInterface("UnityInterface");
		Method push = bridge.getClass().getMethod("pushMessage", String.class);
		assertNotNull(push.getAnnotation(JavascriptInterface.class));
		push.setAccessible(true);
		// pushMessage runs off the main thread, as a page's JavaScript call would. waitFor polls
		// every 10 ms and fails after 5 seconds.
		new Thread(() -> {
			try {
				push.invoke(bridge, "close");
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}).start();
		// A one-element array lets the lambda keep the polled value.
		String[] message = new String[1];
		waitFor(() -> (message[0] = activity.pollWebViewMessage()) != null);
		assertEquals("close", message[0]);
	}
}
