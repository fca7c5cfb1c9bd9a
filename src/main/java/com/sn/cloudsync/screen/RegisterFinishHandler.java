/*
 * Ends the registration flow when given a finish code or one of the listed network-error codes.
 * Network errors show a "check network" toast first. Both paths then finish the registration
 * screen and the Login_Activity instance.
 */
package com.sn.cloudsync.screen;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.MyToast;

class RegisterFinishHandler extends Handler {

	final Register_Activity activity;

	RegisterFinishHandler(Register_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void dispatchMessage(Message msg) {
		// The base dispatch runs first, so normal callback and handleMessage handling happen
		// before the switch.
		super.dispatchMessage(msg);
		switch (msg.what) {
		// 网络错误时提示后结束界面
		case 4194305:
		case 4194306:
		case 4194307:
		case 4194308:
		case 4194310:
			// This case has no break, so it falls through and the network-error codes also finish
			// both screens.
			MyToast.makeText(activity.getApplicationContext(),
					R.string.check_network, Toast.LENGTH_LONG).show();
		case 49:
			activity.finish();
			// Login_Activity.instance is a static reference; this also closes the login screen
			// underneath registration.
			Login_Activity.instance.finish();
		default:
			break;
		}
	}

}
