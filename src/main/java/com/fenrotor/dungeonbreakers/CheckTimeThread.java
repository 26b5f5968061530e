/*
 * Once a second until Enable(false), sends Unity's "AndroidManager" object an onCheckTime message:
 * the local time as yyMMddHHmmss followed by the remaining seconds of the four AlarmManagerService
 * countdowns, all joined with "|".
 */
package com.fenrotor.dungeonbreakers;

import android.annotation.SuppressLint;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CheckTimeThread extends Thread {
	private volatile boolean mLoopEnable = true;
	
    @SuppressLint("SimpleDateFormat")
	@Override
    public void run() {
    	while(mLoopEnable) {
    	try {
    		Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	
    	SimpleDateFormat sdfNow = new SimpleDateFormat("yyMMddHHmmss");
        // The static fields are read without the service's lock, so a value may lag by one tick.
        UnityPlayer.UnitySendMessage("AndroidManager", "onCheckTime", sdfNow.format(Calendar.getInstance().getTime()) + "|" 
        + AlarmManagerService.m_iReceiveItem + "|"
        + AlarmManagerService.m_iAdPossibleOn + "|"
        + AlarmManagerService.m_iAd2PossibleOn + "|"
        + AlarmManagerService.m_iAd3PossibleOn);
    	}
    } 
    
    /**
     * Passing false stops the loop after its current sleep and message.
     */
    public void Enable(boolean enable)
    {
    	mLoopEnable = enable;
    }
}
