/*
 * Shows the registration agreement from a two-argument string resource, passing newlines on most
 * devices and empty strings on model P80w. The read button closes the page through a listener that
 * holds this activity.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.GlobalTool;

//用户注册协议页面
public class SNCloudAgreement extends Activity{
	private Button readButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sncloudagreement);
		
		TextView serviceItemsText = (TextView)findViewById(R.id.service_items_id);
		boolean isP80w = "P80w".equals(GlobalTool.getPhoneModel());//该机型内容格式不同
		//根据不同的机型生成不同的内容格式
		String disclaimer = isP80w ? getResources().getString(R.string.disclaimer_content1, "", "") : getResources().getString(R.string.disclaimer_content1, "\n", "\n"); 
		serviceItemsText.setText(disclaimer);
		
		readButton = (Button) findViewById(R.id.read_button);	
		readButton.setOnClickListener(new AgreementCloseListener(this));	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy(); 
	}

}
