// Stand-in for Unity's player (the engine is not here): keeps the current activity and writes each
// message meant for a Unity script to the log, tag "Unity", so a run prints the replies.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
