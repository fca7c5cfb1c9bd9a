/*
 * Closes the agreement screen when the view this listener is attached to is clicked, by finishing
 * the SNCloudAgreement activity it was built with.
 */
package com.sn.cloudsync.screen;

import android.view.View;

/**
 * 关闭协议界面
 * 
 */
class AgreementCloseListener implements android.view.View.OnClickListener {

	final SNCloudAgreement agreement;

	AgreementCloseListener(SNCloudAgreement agreement) {
		this.agreement = agreement;
	}

	@Override
	public void onClick(View v) {
		agreement.finish();
	}

}
