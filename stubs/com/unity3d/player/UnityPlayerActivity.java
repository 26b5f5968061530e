// Stand-in for Unity's player activity (the engine is not here): sets UnityPlayer.currentActivity
// and shows a plain view where Unity's renderer would draw.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		View renderer = new View(this);
		renderer.setBackgroundColor(Color.BLACK);
		setContentView(renderer);
	}
}
