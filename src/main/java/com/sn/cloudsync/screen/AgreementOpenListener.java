/*
 * Opens the SNCloudAgreement screen from the registration activity when the attached view is
 * clicked.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;

/**
 * 打开协议界面
 * 
 */
class AgreementOpenListener implements android.view.View.OnClickListener {

	final Register_Activity activity;

	AgreementOpenListener(Register_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// 打开协议界面
		Intent intent = new Intent(activity, SNCloudAgreement.class);
		// The registration activity stays on the back stack, so finishing the agreement screen
		// returns the user to registration.
		activity.startActivity(intent);
	}

}
