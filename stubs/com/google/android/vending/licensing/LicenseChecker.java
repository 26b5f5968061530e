// Stand-in for the Play licence server and its checker: the server is not here, so every check is
// refused. checkAccess answers dontAllow(NOT_LICENSED) on the main thread, whatever the key.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}
}
