/*
 * Passes each licensing result to AndroidManager.onCheckLVL in Unity as a single string. The
 * string is the callback name, a colon and the code, so error code 3 becomes applicationError:3.
 */
package com.fenrotor.one.dungeonbreakers;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.unity3d.player.UnityPlayer;

public class MyLicenseCheckerCallback implements LicenseCheckerCallback {
	@Override
	public void allow(int reason) {
    	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckLVL", "allow:"+reason);
    }

	@Override
	public void dontAllow(int reason) {
    	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckLVL", "dontAllow:"+reason);
	}

	@Override
	public void applicationError(int errorCode){
    	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckLVL", "applicationError:"+errorCode);
	}
}
