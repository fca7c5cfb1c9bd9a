/*
 * Splash screen that fades the logo in and, once the fade ends, opens the guide or the main screen
 * and finishes itself. The fade's end is handled by StartAnimationListener, which is given this
 * activity.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.ModifySharedPreference;

/**
 * 启动界面: shows the logo animation, then the guide on first use or the main screen after.
 */
public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().registerActivity(this);
		setContentView(R.layout.start);
		// Fades from 30% to full opacity over 2000 ms.
		Animation animation = new AlphaAnimation(0.3F, 1.0F);
		animation.setDuration(2000L);
		animation.setAnimationListener(new StartAnimationListener(this));
		findViewById(R.id.start_logo).startAnimation(animation);
	}

	/**
	 * global/isfirstlogin is cleared when the disclaimer is accepted; until then the guide opens.
	 */
	final void afterStartAnimation() {
		boolean isFirstLogin = ModifySharedPreference.getPreferencesBooleanValue(
				getApplicationContext(), "global", "isfirstlogin", true);
		Intent intent = new Intent(this, isFirstLogin ? SwitchActivity.class : MainActivity.class);
		startActivity(intent);
		// finish removes the splash from the back stack, so Back from the next screen does not
		// return to it.
		finish();
	}
}
