package com.fenrotor.dungeonbreakers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Android and Unity around the app. Android launches MainActivity, starts the
 * services it asked for, binds the billing stand-in and has one Google account on the device.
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

	/** Runs the main looper for a while, answers a purchase screen that opened, prints replies. */
	private void settle(Activity activity, InAppBillingService billing, long ms) throws InterruptedException {
		ShadowActivity shadow = shadowOf(activity);
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
			if (request != null && request != m_answeredRequest) {
				m_answeredRequest = request;
				Instrumentation.ActivityResult answer = billing.answerPurchaseScreen();
				shadow.callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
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
