/*
 * Settings screen: a fixed list of ten rows, each with a title and an optional subtitle from
 * string resources, is bound through `MoreAdapter`, and row taps go to `SettingItemClickListener`.
 * The screen registers itself with `LoginTool`, so a finished login refreshes the rows. A login
 * result returned to `onActivityResult` logs in and saves the returned cookie store.
 * `createCenteredDialog` builds a dialog whose width is the display's shorter side minus padding
 * on both sides; the exit confirmation uses it.
 */
package com.sn.cloudsync.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.UpdateManager;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class Setting_Activity extends Activity implements LoginTool.HasLoginedCompleteListener {
	
	// 在类型中定义所有的元素
	Activity activity=null;
	Context context=null;
	UpdateManager updateManager=null;
	/**
	 * One map per row, keyed by `item1_bigtv` and `item1_smalltv`; cleared in `onDestroy`.
	 */
	private List<Map<String, Object>> data;
	private ListView listView;
	
	// 适配器
	MoreAdapter adapter;
	
	@SuppressLint("InflateParams")
	public static Dialog createCenteredDialog(Activity activity, View contentView) {
		Dialog localDialog = null;
		if (activity != null && contentView != null) {
			int screenPadding = activity.getResources().getDimensionPixelOffset(R.dimen.padding_Parent_left);
			localDialog = new Dialog(activity, R.style.dialog);

			// A window feature must be requested before content is added, so this precedes `show`
			// and `setContentView`.
			localDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			localDialog.show();

			Window window = localDialog.getWindow();
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

			window.setContentView(contentView, lParams);

			Display d = activity.getWindowManager().getDefaultDisplay();
			// The shorter display side is used so the width is the same in portrait and landscape.
			// For example, 1080 by 1920 with 24 px padding gives 1080 - 48 = 1032 px; the height
			// wraps its content.
			lParams = new LinearLayout.LayoutParams(d.getWidth() < d.getHeight() ? d.getWidth() : d.getHeight(), LinearLayout.LayoutParams.WRAP_CONTENT);

			window.setLayout(lParams.width - screenPadding * 2, lParams.height);
		}
		return localDialog;

	}
	//添加监听
	@SuppressWarnings("deprecation")
	public void addListener(View v)
	{
		// Only the settings list gets a listener; any other view passed in is ignored.
		if(v == listView){
			
			listView.setOnItemClickListener(new SettingItemClickListener(Setting_Activity.this));
		}
	}
	
	
	// 初始化视图
		@SuppressWarnings("deprecation")
		@SuppressLint("InflateParams")
		@Override
		protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			
			SysApplication.getInstance().registerActivity(this);
			setContentView(R.layout.activity_more);
			activity=this;
			context=getApplicationContext();
			data = new ArrayList<Map<String, Object>>();
			listView = (ListView) findViewById(R.id.lv_more);


			// `title1` and `contentShow` are parallel: row i takes `title1[i]` and
			// `contentShow[i]`, so both must keep the same length (ten) or the loop throws.
			String[] title1 = new String[] { "",getString(R.string.activity_more_item21),getString(R.string.activity_more_cloudstorage), getString(R.string.activity_more_item4),
					 getString(R.string.activity_more_item5), getString(R.string.activity_more_item6), getString(R.string.activity_more_commonquestion),getString(R.string.activity_more_item7),
					 getString(R.string.activity_more_item8), getString(R.string.activity_more_item9) };
			String[] contentShow = new String[] {"",getString(R.string.activity_more_item22),"", "", getString(R.string.setting_history_second_txt),"","","","","" };
			// 初始化数据
			for (int i = 0; i < title1.length; i++) {
				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("item1_bigtv", title1[i]);
				map1.put("item1_smalltv", contentShow[i]);
				
				data.add(map1);
			}
			// 实例化适配器
			adapter = new MoreAdapter(Setting_Activity.this, data, R.layout.item_more, new String[] {"item1_bigtv", "item1_smalltv","item1_imageivew" }, new int[] { R.id.bigtv_more, R.id.smalltv_more,R.id.iv_more }, null);
			
			// The adapter keeps a reference to this activity; `onDestroy` clears it.
			adapter.setActivity(Setting_Activity.this);
			// 给适配器填充数据
			listView.setAdapter(adapter);
			
			
			// 列表项的添加监听时间
			addListener(listView);
			// Makes `hasLoginComplete` fire on this screen, which redraws the rows.
			LoginTool.setHasLoginedListener(this);
		}
		
		final void showExitDialog() {
			RelativeLayout dialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_history_clear, null);
			TextView exitMessage = (TextView) dialogView.findViewById(R.id.dialog_history_title);
			Button confirmBtn = (Button) dialogView.findViewById(R.id.button_history_ok_dialog);
			Button cancelBtn = (Button) dialogView.findViewById(R.id.button_history_cancel_dialog);
			exitMessage.setText(R.string.sure_quit_application);
			// `createCenteredDialog` has already shown the dialog, so the later `isShowing` check
			// normally skips the second `show`.
			Dialog dialog = createCenteredDialog(this, dialogView);

			confirmBtn.setOnClickListener(new SettingsLogoutClickListener(this));
			cancelBtn.setOnClickListener(new SettingDialogDismissListener(this, dialog));

			if (!dialog.isShowing()) {
				dialog.show();
			}

		}
		
	
		  @Override
		    protected void onDestroy()
		    {
		    	super.onDestroy();
		        data.clear();
		        // Drops the adapter's hold on this activity once the screen is gone.
		        adapter.setActivity(null);
		        GlobalTool.printLog("onDestroy");
		    }
		
		  @Override
		  public boolean onKeyDown(int keyCode, KeyEvent event)
		  {
		     
		      if(keyCode == KeyEvent.KEYCODE_BACK)
		      {
		          GlobalTool.printLog("back key down");
		          // Back cancels an update in progress when one has been set up, then falls
		          // through to the default back handling.
		          if(updateManager!=null)
		          {
		              updateManager.setCancelUpdate();
		          }
		      }
		      
		      return super.onKeyDown(keyCode, event);
		  }

		@Override
		protected void onStop()
		{
			super.onStop();
			GlobalTool.printLog("onStop");
		}

		@Override
		public void hasLoginComplete()
		{
			// The adapter is built in `onCreate`; the null check covers a callback that arrives
			// without it.
			if(adapter != null)
			{
			    adapter.notifyDataSetChanged();
			}
		}
		/*******************************百度自动统计*****************************/
		
		@Override
		  protected void onPause() {
		    StatService.onPause(this);
		    super.onPause();
		  }
		 
		  @Override
		  protected void onResume() {
		    StatService.onResume(this);
		    // Makes the list rebuild its rows each time the screen returns, so row contents
		    // reflect changes made while it was hidden.
		    adapter.notifyDataSetInvalidated();
		    super.onResume();
		  }

		  @Override
		  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    super.onActivityResult(requestCode, resultCode, data);
		    
		    boolean isLoginSuccess = false;
		    // Only an OK login result whose "isLoginSuccess" extra is
		    // true logs in; a missing "isAutoLogin" counts as true.
		    if(LoginTool.START_SNACCOUNT_LOGIN_RESULT == requestCode && RESULT_OK == resultCode  
		    		&& null != data && data.getBooleanExtra("isLoginSuccess", isLoginSuccess))
		    {
		    	String username = data.getStringExtra("request_result");
		    	
		    	boolean isAutoLogin = data.getBooleanExtra("isAutoLogin", true);
		    	LoginTool.doLogin(getApplicationContext(),"0",username,isAutoLogin,null);
		    	
		    	//将cookiestore存起来
		    	CookieStore cookiestore = HttpClientUtils.getCookieStore(data);
		    	GlobalTool.printLog("cookieStore == "+ cookiestore);
		    	SyncSettings.setCookieStore(cookiestore);
		    }
		  }

}
