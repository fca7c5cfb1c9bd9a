/*
 * Click handler that opens the SNCloudAgreement screen, using the AboutUsActivity it was built
 * with as the launching context.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;

class AgreementClickListener implements View.OnClickListener {
	
	final AboutUsActivity activity;

	AgreementClickListener(AboutUsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent intentagreement = new Intent(activity,SNCloudAgreement.class);		
		activity.startActivity(intentagreement);
	}
	
}
