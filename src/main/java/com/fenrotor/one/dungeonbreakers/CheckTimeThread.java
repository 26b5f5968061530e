/*
 * Once per second while enabled, sends the Unity object AndroidManager's onCheckTime method a
 * pipe-separated string. It holds the local time as yyMMddHHmmss, then the remaining seconds of
 * the item timer and the three ad timers, read from AlarmManagerService's static fields.
 */
package com.fenrotor.one.dungeonbreakers;

import android.annotation.SuppressLint;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CheckTimeThread extends Thread {

	// ループ
	private volatile boolean mLoopEnable = true;

	@Override
	@SuppressLint("SimpleDateFormat")
	public void run() {
		// ループチェック
		while( mLoopEnable ) {

			try{
				Thread.sleep(1000);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}

			// 現在日時
			SimpleDateFormat oDateFormat = new SimpleDateFormat("yyMMddHHmmss");
			Date oDate = Calendar.getInstance().getTime();
			String strTime = oDateFormat.format(oDate);
			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckTime", strTime + "|" + AlarmManagerService.m_iReceiveItem + "|" + AlarmManagerService.m_iAdPossibleOn + "|" + AlarmManagerService.m_iAd2PossibleOn + "|" + AlarmManagerService.m_iAd3PossibleOn);
		}
	}

	// ループの有効無効設定
	public void Enable(boolean enable) {
		// Setting false ends the loop after the current sleep and send; a finished thread cannot
		// be restarted.
		mLoopEnable = enable;
	}
}
