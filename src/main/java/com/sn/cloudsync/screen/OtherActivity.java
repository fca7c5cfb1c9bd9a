/*
 * Shows the disclaimer text with accept and refuse buttons handled by FirstLoginStartListener and
 * FirstLoginExitListener; the back key opens SwitchActivity instead.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.GlobalTool;

public class OtherActivity extends Activity {

	/**
	 * Package-private so helpers in this package can open MainActivity and close this screen.
	 */
	final void openMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().registerActivity(this);
		setContentView(R.layout.other);
		TextView serviceItemsTxt = (TextView) findViewById(R.id.service_items_id);
		String phoneModel = GlobalTool.getPhoneModel();
		// On model "P80w" both format arguments of disclaimer_content1 are empty strings,
		// elsewhere they are line breaks.
		if ("P80w".equals(phoneModel)) {
			serviceItemsTxt.setText(getResources().getString(R.string.disclaimer_content1, "", ""));
		} else {
			serviceItemsTxt.setText(getResources().getString(R.string.disclaimer_content1, "\n", "\n"));
		}
		Button leftBtn = (Button) this.findViewById(R.id.accept_button);
		Button rightBtn = (Button) this.findViewById(R.id.refuse_button);
		leftBtn.setOnClickListener(new FirstLoginStartListener(this));
		rightBtn.setOnClickListener(new FirstLoginExitListener(this));
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 点击返回键时执行的代码 如下：
			Intent intent = new Intent(this, SwitchActivity.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;

		}
		return super.onKeyDown(keyCode, event);
	}
}
