/*
 * Lists SMS conversations so the user can select some and back them up through MessageSyncService,
 * and shows progress, failure and result dialogs. onCreate starts the service, builds one row per
 * thread from querySmsThreads and wires the select-all and backup listeners; a null or empty
 * result finishes the activity at once. Once showProgressDialog registers this activity as the
 * service's TransportProgressProcess, the service reports stages 0 to 3 or -1 through getProgress
 * and the synced count through getCount. A TIMEOUT_CATION broadcast, registered for the activity's
 * lifetime, sends the user to log in, and onActivityResult stores the session the login screen
 * returns.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.common.SmsContract;
import com.sn.cloudsync.common.SyncSettings;
import com.mivaro.accountmanager.AccountUtils;
import com.mivaro.accountmanager.util.HttpClientUtils;
import com.sn.cloudsync.service.MessageSyncService;
import com.sn.cloudsync.service.MessageSyncService.TransportProgressProcess;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class SmsListActivity extends ListActivity implements TransportProgressProcess{
	
	TextView selectAllText;
	Button actionButton;
	Cursor smsCursor;
	/**
	 * Created with this activity and passed to SmsThreadAdapter in onCreate.
	 */
	Handler handler = new SmsListHandler(this);
	SmsThreadAdapter smsAdapter;
	ArrayList selectedItems = new ArrayList();
	ListView listView;
	List itemList;
	private HashMap threadIdMap;
	Dialog progressDialog;
	Dialog retryDialog;
	private Button cancelButton;
	/**
	 * -1 means no count has been reported; showSuccessDialog picks its text from it. Being static,
	 * the value outlives a single instance of this activity.
	 */
	private static int syncCount=-1;
	/**
	 * resetSelection sets this back to true along with the unchecked select-all icon.
	 */
	Boolean selectAllFlag=true;
	private TimeoutReceiver timeoutReceiver;
	private ProgressBar progressBar;
	private TextView progressPercentText;
	boolean created = false;
	private MessageSyncService syncService;
	public void addListener(View view) {
		if(view == selectAllText){
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		created = true;
		SysApplication.getInstance().registerActivity(this);
		setContentView(R.layout.layout_sms_list);
		// The service is started here but not bound; bindSyncService later fetches its static
		// instance and sets the listener only if that instance is non-null.
		startSyncService();
		listView = getListView();
		listView.setDivider(null);
		itemList = new ArrayList();
		selectAllText = (TextView)this.findViewById(R.id.layout_sms_btn1);
		actionButton = (Button)this.findViewById(R.id.layout_sms_btn2);
		actionButton.setBackgroundResource(R.drawable.button_state);
		this.addListener(selectAllText);

		//注册全选监听  
		selectAllText.setOnClickListener(new SmsSelectAllClickListener(this));
		//注册备份监听事件  
		actionButton.setOnClickListener(new SmsBackupClickListener(this));
		getListView().invalidateViews();
		
		// Registered here and unregistered in onDestroy, so timeouts are handled for as long as
		// the activity exists, even while stopped.
		timeoutReceiver = new TimeoutReceiver(this);
		 IntentFilter intentFilter = new IntentFilter();         
		 intentFilter.addAction("TIMEOUT_CATION");     
		 this.registerReceiver( timeoutReceiver, intentFilter);
		
		
		// querySmsThreads returns null when no message matches, so both null and an empty cursor
		// lead to finish().
		smsCursor = this.querySmsThreads();
		if(null != smsCursor && smsCursor.getCount() != 0){
			// Ties the cursor to the activity lifecycle, so the activity deactivates and closes it
			// along with itself.
			this.startManagingCursor(smsCursor);
			if (smsCursor != null) {
				smsCursor.moveToFirst();
				smsAdapter = new SmsThreadAdapter(
						this, 
						R.layout.layout_sms_item, 
						smsCursor, 
						handler);
			}

			this.setListAdapter(smsAdapter);
			if(null != smsAdapter){
				smsAdapter.notifyDataSetChanged();
				if(null != getListView()){
					getListView().invalidateViews();
				}
				
			}
		}else{
			// With no conversations there is nothing to back up, so the screen closes.
			this.finish();
		}
		
	
	}

	@Override
	protected void onDestroy() {
		if (timeoutReceiver != null) {
			unregisterReceiver(timeoutReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	private void setSyncCount(int count){
		this.syncCount=count;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The progress and success dialogs share this field, so both are dismissed when the
		// activity stops.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void startSyncService(){
		Intent intent = new Intent();
		intent.setClass(this, MessageSyncService.class);
		startService(intent);
	}
	
	private void bindSyncService(){
		// Uses the service's static instance rather than binding; if the service is not running
		// yet, no listener is set and no progress reaches this screen.
		syncService = MessageSyncService.getServiceInstance();
		if (syncService != null) {
			syncService.setTransportProgressProcessListener(this);
		}
	}
	
	/**
	 * Sends the cancel as a start intent carrying sync_command instead of calling syncService, so
	 * it does not depend on bindSyncService having found the instance.
	 */
	final void cancelSync() {
		Intent intent = new Intent();
		intent.setClass(this, MessageSyncService.class);
		intent.putExtra("sync_command", 5001);
		startService(intent);
	}
	
	/**
	 * Two queries. The first reads thread_id and _id of each message whose type is not 3, and
	 * threadIdMap keeps one _id per thread; because put overwrites, the last row of each thread
	 * wins. Those ids go into an IN clause for the second query on SmsContract.CONTENT_URI.
	 * Example: rows (7,101), (7,105) and (9,110) leave {7:105, 9:110} and the selection _id IN
	 * (105,110), in map iteration order.
	 */
	private Cursor querySmsThreads() {
		Cursor cursor = null;
		threadIdMap = new HashMap();	
		try {
			cursor =  
				getContentResolver().query(
						Uri.parse("content://sms/"), 
						new String[] {"thread_id", "_id" }, 
						"type != 3", 
						null,
						"thread_id");
			if (null != cursor){
				// The do-while reads before testing, so it relies on the count check to guarantee
				// at least one row.
				cursor.moveToFirst();
				if (cursor.getCount() != 0) {	
					do {
						threadIdMap.put(cursor.getInt(0), cursor.getInt(1));
						cursor.moveToNext();
					} while (!cursor.isAfterLast());
				}
			}		
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		if (threadIdMap.size() != 0) {
			Iterator iter = threadIdMap.entrySet().iterator();
			StringBuffer stringBuffer = new StringBuffer();	
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				int val = (Integer) entry.getValue() ;
				stringBuffer.append(new Long(val).toString()).append(","); 
			}
			
			StringBuffer newIdStrBuf = new StringBuffer();
			// The loop leaves a trailing comma, as in "105,110,"; the map is non-empty here, so
			// there is always one to strip.
			newIdStrBuf.append(stringBuffer.substring(0, stringBuffer.length() - 1));		
			// Returned open: onCreate keeps it in smsCursor and hands it to startManagingCursor.
			return getContentResolver().query(
					SmsContract.CONTENT_URI, 
					null, 
					"_id IN (" + newIdStrBuf.toString() + ")", 
					null, 
					"thread_id");
		} else {
			// null means no messages, and onCreate finishes the activity on it.
			return null;
		}
	}

	/**
	 * Returns the screen to nothing selected: select-all label and unchecked icon, backup button
	 * disabled, SmsThreadAdapter's static checkedCount zeroed, and selections refilled with one 0
	 * per cursor row. The early returns skip the list redraw when selections is null or the cursor
	 * is closed. smsAdapter is only set when onCreate found messages.
	 */
	final void resetSelection() {	
		selectAllText.setText(getResources().getString(R.string.layout_sms_list_selectall));
		selectAllText.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.checkbox_unselected), null,null, null);
		actionButton.setEnabled(false);
		SmsThreadAdapter.checkedCount = 0;
		selectAllFlag=true;
		
		if(null != smsAdapter.selections){
			smsAdapter.selections.clear();
		}else{
			return;
		}
		if(null != smsCursor && !smsCursor.isClosed()){
			// One entry per row keeps selections aligned with cursor positions; for example, 12
			// threads give 12 zeros.
			for (int i = 0; i < smsCursor.getCount(); i++) {
				smsAdapter.selections.add(new Integer(0));
			}
		}else{
			return;
		}
		
		getListView().invalidateViews();
	}

	/**
	 * onActivityResult acts only on results carrying this request code.
	 */
	final static int LOGIN_REQUEST_REQUESTCODE = 2371;//登陆
	String chosenIds;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if(LOGIN_REQUEST_REQUESTCODE == requestCode){
	    	// Any result other than OK with data and isLoginSuccess true is ignored.
	    	if(Activity.RESULT_OK == resultCode && null != data){ 
	    		boolean isLoginSuccess = data.getBooleanExtra("isLoginSuccess", false); 
	    		if(isLoginSuccess) {
		        	String request_result = data.getStringExtra("request_result");
		        	// A missing isAutoLogin extra counts as true.
		        	boolean isAutoLogin = data.getBooleanExtra("isAutoLogin", true);
		        	LoginTool.doLogin(getApplicationContext(), "0", request_result, isAutoLogin,null);
		        	// The log records whether a cookie store came back, and the value is stored in
		        	// SyncSettings even when null.
		        	CookieStore cookieStore = HttpClientUtils.getCookieStore(data);
			        GlobalTool.printLog("cookieStore == " + (cookieStore != null));
			        SyncSettings.setCookieStore(cookieStore);
		        }
	    	}
    	}
	
	}
	


	public class TimeoutReceiver extends BroadcastReceiver {
		
		final SmsListActivity activity;
		
		public TimeoutReceiver(SmsListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Uses the account-manager login when AccountUtils allows it; otherwise opens
			// Login_Activity with loginOutOfTime set.
			if (AccountUtils.canUseAccountLogin(activity)) {
				LoginTool.startActivityForLogin(activity);
			} else {
				Intent loginIntent = new Intent();
				loginIntent.setClass(activity, Login_Activity.class);
				loginIntent.putExtra("loginOutOfTime",true);
				activity.startActivity(loginIntent);
			}
		}
	}
	
	/**
	 * The bar runs from 0 to 100, and getProgress maps service stages onto it. The service listener
	 * is set even when the dialog is skipped because the activity is finishing.
	 */
	public void showProgressDialog() {
		View layout = getLayoutInflater().inflate(R.layout.layout_alert_dialog, null);
		progressPercentText = ((TextView) layout.findViewById(R.id.progress_percent));
		
		TextView msgText = (TextView) layout.findViewById(R.id.message);
		msgText.setText(getResources().getString(R.string.activity_backup_tx11));
		progressBar = (ProgressBar) layout.findViewById(R.id.progress);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		cancelButton = (Button)layout.findViewById(R.id.dialog_cancel);
		// getProgress disables this cancel button at stage 2.
		cancelButton.setOnClickListener(new SmsListResetClickListener(this)); 
		 
		if (!isFinishing()) {
			progressDialog = DialogUtils.createCenteredDialog(this, layout);
			progressDialog.show();
		}
		// Callbacks can arrive once this runs. progressBar and progressPercentText are assigned
		// above, and getProgress relies on them.
		bindSyncService();		
	}

	public void showRetryDialog(int type) {
		View layout = getLayoutInflater().inflate(R.layout.layout_retry_dialog, null);
		TextView title = (TextView) layout.findViewById(R.id.retry_title);
		TextView content = (TextView) layout.findViewById(R.id.retry_content);
		Button retryBtn = (Button) layout.findViewById(R.id.dialog_retry);
		Button retryCancel = (Button) layout.findViewById(R.id.dialog_retry_cancel);
		// Only type 1 fills the title, text and retry action; any other type shows the layout
		// defaults with a retry button that has no listener.
		if (1 == type) {
			
			title.setText(getResources().getString(R.string.retry_backup));
			content.setText(getResources().getString(R.string.retry_backup_content));
			retryBtn.setOnClickListener(new SmsBackupConfirmClickListener(this));
		} 

		retryCancel.setOnClickListener(new SmsListDismissClickListener(this));
		if (!isFinishing()) {
			retryDialog = DialogUtils.createCenteredDialog(this, layout);
			retryDialog.show();
		}
	}
	public void showSuccessDialog(int type) {
		View layout = getLayoutInflater().inflate(R.layout.dialog_contact_successful, null);
		TextView title = (TextView) layout.findViewById(R.id.dialog_contact_title);
		TextView successText = (TextView) layout.findViewById(R.id.dialog_contact_message_txtview);
		Button sureButton = (Button) layout.findViewById(R.id.dialog_contact_confirm_btn);
		// With syncCount -1 the generic success text is used; otherwise the count is formatted
		// into sync_message_successful, so 25 gives that string with 25 filled in.
		String showCount=(syncCount == -1) ? getResources().getString(R.string.back_successful):getResources().getString(R.string.sync_message_successful,syncCount);
		if (1 == type) {
			title.setText(getResources().getString(R.string.success_backup_title));
			// A count of 0 also falls back to the generic text.
			if(0==syncCount){
				successText.setText(R.string.back_successful);
			}else{
				successText.setText(showCount);
			}
		} 
		sureButton.setOnClickListener(new SmsListCloseClickListener(this));
		if (!isFinishing()) {
			// Reuses progressDialog, so onStop dismisses this dialog too.
			progressDialog = DialogUtils.createCenteredDialog(this, layout);
			progressDialog.show();
		}
	}
	
		/**
		 * Stores the count and closes the progress dialog if it is still open; a count of -1 ends
		 * with no result dialog.
		 */
		@Override
		public void getCount(int count)  {
			setSyncCount(count);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (syncCount!=-1) {
				showSuccessDialog(1);
			}
			
		}

		/**
		 * Maps service stages onto the bar: 0 to 10, 1 to 30, 2 to 80 with cancel disabled, 3 to
		 * 100 and completion, -1 to failure; other values change nothing. contact_dialog is a
		 * format string that takes the percent. Nothing happens until showProgressDialog has
		 * created progressBar.
		 */
		@Override
		public void getProgress(int progess) {
			String contactDialog = getResources().getString(R.string.contact_dialog);
			if(null!=progressBar){
				DebugLog.debug("progressBar---------------"+progess);
				if (progess==0) {
					progressBar.setProgress(10);
					String format = String.format(contactDialog, 10);
					progressPercentText.setText(format);	
				}else if(1==progess){
					progressBar.setProgress(30);
					String format = String.format(contactDialog, 30);
					progressPercentText.setText(format);
				}else if(2==progess){
					progressBar.setProgress(80);
					String format = String.format(contactDialog, 80);
					cancelButton.setEnabled(false);
					progressPercentText.setText(format);
				} else if (3==progess) {
					progressBar.setProgress(100);
					String format = String.format(contactDialog, 100);
					progressPercentText.setText(format);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						resetSelection();
					}
					SyncSettings.setLastSyncTime(GlobalTool.getSynchronizationTime(this, "message_Recent_sy_time"));
					DoingServiceActivity.getInstance().setRunning(true);
				}else if (-1==progess) {
					 
					// The retry dialog appears only if the progress dialog was showing, but the
					// selection is reset either way.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						showRetryDialog(1);
					}
					resetSelection();
					DoingServiceActivity.getInstance().setRunning(true);
				}
			}
		}
}
