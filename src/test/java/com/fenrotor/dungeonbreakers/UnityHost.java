package com.fenrotor.dungeonbreakers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Android and Unity around the app. Android launches MainActivity, starts the
 * services it asked for, binds the billing stand-in, has one Google account on the device, installs
 * the package signed and answers its permission dialogs as a player who taps Allow.
 * Unity's part is the calls file named by -Dunity.calls, one call per line: name|arg|arg… for a
 * method of the activity, ClassName.method|arg… for a static method of the app's classes, with \|
 * for a "|" inside an argument. Each is
 * called by name whatever its access, as AndroidJavaObject.Call does, with the arguments converted
 * to the parameter types and the activity handed in for a Context parameter. The returned values
 * and the replies sent to Unity are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	private int m_iPrinted = 0;
	private ShadowActivity.IntentSenderRequest m_answeredRequest;
	private ShadowActivity.PermissionsRequest m_answeredPermissions;
	private int m_iToasts = 0;

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		List<ServiceController<?>> services = startServices(activity);
		InAppBillingService billing = bindBilling(activity);
		billing.addProduct("gem_100", "100 Gems", "$0.99");
		billing.addProduct("gem_550", "550 Gems", "$4.99");
		billing.addProduct("no_ads", "No Ads", "$2.99");
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[]{ new Signature(signingCertificate()) };

		for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] parts = line.split("(?<!\\\\)\\|", -1);
			for (int i = 0; i < parts.length; i++)
				parts[i] = parts[i].replace("\\|", "|");
			Object result = call(activity, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
			System.out.println("> " + line + (result == null ? "" : " = " + result));
			settle(activity, billing, 1000);
		}
		controller.destroy();
		for (ServiceController<?> service : services)
			service.destroy();
	}

	/** Android starts the services the app asked for; Robolectric only records them. */
	static List<ServiceController<?>> startServices(Context context) throws ClassNotFoundException {
		List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
		Intent intent;
		while ((intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			services.add(Robolectric.buildService(c, intent).create().startCommand(0, 1));
		}
		return services;
	}

	/** What binding Play's billing service reaches, as the Play app would on a phone. */
	static InAppBillingService bindBilling(Context context) {
		InAppBillingService billing = new InAppBillingService(context.getApplicationContext());
		shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE),
				new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()), billing);
		return billing;
	}

	/** Android installs only signed packages: keytool makes a new key and the certificate it self-signs. */
	private static byte[] signingCertificate() throws Exception {
		Path store = Files.createTempFile("signing", ".p12");
		Files.delete(store); // keytool makes a new store only where there is no file
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "android", "-alias", "release",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "10000", "-dname", "CN=Developer").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keyStore.load(in, "android".toCharArray());
		}
		Files.delete(store);
		return keyStore.getCertificate("release").getEncoded();
	}

	/** Android's answer to a permission request: the results, dispatched through the activity as the system delivers them. */
	static void answerPermissions(Activity activity, int requestCode, String[] permissions, int[] results) {
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
	}

	/**
	 * Runs the main looper for a while, answers a purchase screen that opened and a permission
	 * dialog as a player who taps Allow, prints replies.
	 */
	private void settle(Activity activity, InAppBillingService billing, long ms) throws InterruptedException {
		ShadowActivity shadow = shadowOf(activity);
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (m_iToasts < ShadowToast.shownToastCount()) {
				m_iToasts = ShadowToast.shownToastCount();
				System.out.println("  Toast " + ShadowToast.getTextOfLatestToast().replace('\n', ' '));
			}
			ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
			if (request != null && request != m_answeredRequest) {
				m_answeredRequest = request;
				Instrumentation.ActivityResult answer = billing.answerPurchaseScreen();
				shadow.callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
			}
			ShadowActivity.PermissionsRequest permissions = shadow.getLastRequestedPermission();
			if (permissions != null && permissions != m_answeredPermissions) {
				m_answeredPermissions = permissions;
				System.out.println("  Allow " + Arrays.toString(permissions.requestedPermissions));
				shadowOf(activity.getApplication()).grantPermissions(permissions.requestedPermissions);
				int[] granted = new int[permissions.requestedPermissions.length];
				Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
				answerPermissions(activity, permissions.requestCode, permissions.requestedPermissions, granted);
			}
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
			for (; m_iPrinted < logs.size(); m_iPrinted++)
				System.out.println("  Unity " + logs.get(m_iPrinted).msg);
		}
	}

	/** Calls a method by name, as Unity does: an activity method, or ClassName.method for a static one. */
	static Object call(Activity activity, String name, String... args) throws Exception {
		Class<?> c = activity.getClass();
		Object target = activity;
		if (name.contains(".")) {
			c = Class.forName(MainActivity.class.getPackage().getName() + "." + name.substring(0, name.indexOf('.')));
			name = name.substring(name.indexOf('.') + 1);
			target = null;
		}
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] types = m.getParameterTypes();
				int iContexts = 0;
				for (Class<?> t : types)
					if (Context.class.isAssignableFrom(t))
						iContexts++;
				if (!m.getName().equals(name) || types.length - iContexts != args.length)
					continue;
				Object[] values = new Object[types.length];
				for (int i = 0, a = 0; i < types.length; i++)
					values[i] = Context.class.isAssignableFrom(types[i]) ? activity : convert(types[i], args[a++]);
				m.setAccessible(true);
				return m.invoke(target, values);
			}
		}
		throw new NoSuchMethodException(name + " with " + args.length + " arguments");
	}

	private static Object convert(Class<?> type, String value) {
		if (type == int.class)
			return Integer.parseInt(value);
		if (type == long.class)
			return Long.parseLong(value);
		if (type == boolean.class)
			return Boolean.parseBoolean(value);
		if (type == float.class)
			return Float.parseFloat(value);
		return value;
	}
}
