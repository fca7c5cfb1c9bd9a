/*
 * Shows the app name and current version, and turns the about text into an underlined link whose
 * clicks go to AgreementClickListener.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.GlobalTool;

public class AboutUsActivity extends Activity {
	private TextView aboutText;
	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_aboutus);
		aboutText = (TextView) findViewById(R.id.about_text);
		versionText = (TextView) findViewById(R.id.about_version);

		String version = GlobalTool.getCurrentVersionName(getApplicationContext());
		String softName = this.getResources().getString(R.string.about_soft_name);
		String versionPrefix = this.getResources().getString(R.string.about_version_other);
		String versionSuffix = this.getResources().getString(R.string.about_version_from);
		// The four parts are joined with no separators, so any spacing must come from the resource
		// strings themselves.
		versionText.setText(softName + versionPrefix + version + versionSuffix);
		// OR-ing in the underline flag keeps the paint's existing flags instead of replacing them.
		aboutText.getPaint().setFlags(aboutText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		aboutText.setOnClickListener(new AgreementClickListener(this));
	}
}
