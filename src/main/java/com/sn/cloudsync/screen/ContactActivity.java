/*
 * Contact sync screen: it shows how many raw contacts the phone holds next to the server total,
 * offers a three-row menu, and drives ContactSyncService by starting it with "sync_command"
 * intents. The service reports back through getProgress with strings of the form "stage" or
 * "stage-data". The stage sets the progress bar percentage, closes the progress dialog, and opens
 * a success or retry dialog chosen by the last entry of resultList. progressDialog, progressCode
 * and backupDialogPending carry state between the dialog methods and the lifecycle callbacks.
 * onCreate must run initViews before onResume, because onResume writes to contactCountText.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.ContactDao;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.service.ContactSyncService;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.database.observer.OnDbChangeListener;
import com.mivaro.accountmanager.AccountUtils;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * Title: ContactActivity.java
 * Description: 联系人主界面
 * 
 * @path com.sn.cloudsync.screen.ContactActivity.java
 */
public class ContactActivity extends Activity implements ContactSyncService.TransportProgressProcess, OnDbChangeListener{

	/**
	 * onActivityResult acts only on results that carry this request code.
	 */
	private static final int REQUESTCODE_LOGIN = 2371;
	
	private ListView contactListView;

    private MoreAdapter adapter;
    
    /**
     * Backs the adapter with one map per menu row, under the keys item1_imageivew, item1_bigtv and
     * item1_smalltv; onDestroy clears it.
     */
    private List<Map<String, Object>> itemList;    //列表项集合

    private TextView contactCountText;
    
    private TextView lastSyncTimeText;
    private TextView statusText;
    
    //接收消息的服务
    ContactSyncService syncService;
    //等待
    Thread worker = new Thread(new ContactWaitRunnable(this));
    /**
     * Holds whichever of the operation dialog (showContactDialog) or the progress dialog
     * (showAlertDialog) was created last; getProgress and onDestroy dismiss it.
     */
    Dialog progressDialog;

    // progress dlg box variables
	private ProgressBar progressBar;
    /**
     * These views stay null until showAlertDialog first inflates them. getProgress checks only
     * progressBar before it also touches progressPercentText and cancelButton, so all four must be
     * assigned together.
     */
    private View alertView;
	private TextView messageText;
	private TextView progressPercentText;	
	private Button cancelButton;
	/**
	 * Last code passed to getProgress; "-1" means none since the last operation dialog. onResume
	 * replays it only when it is not "-1", and onDbChanged refreshes only while it starts with
	 * "3".
	 */
	private String progressCode = "-1";
	
	/**
	 * Set by showRetryDialog and dismissed in onDestroy if it is still showing.
	 */
	Dialog retryDialog;
	
    /**
     * Raw list of commands. getProgress reads its last element as an Integer (1 to 4) at stages 3
     * and 4, so the list must be non-empty by then or the read throws.
     */
    List resultList;
	/**
	 * Registered for the "TIMEOUT_CATION" action in onCreate and unregistered in onDestroy.
	 */
	private ContactTimeoutReceiver receiver;
	
	/**
	 * Overwritten by every getContactsCount call.
	 */
	int contactCount = 0;//通讯录总条数

	/**
	 * Set by onNewIntent when the intent asks for the backup dialog, and onResume then shows that
	 * dialog. While it is set, getProgress does not close the current dialog; any non-empty
	 * progress value clears it.
	 */
	private boolean backupDialogPending = false;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login result with data is handled; a missing "isAutoLogin" extra
        // counts as true.
        if (REQUESTCODE_LOGIN == requestCode && Activity.RESULT_OK == resultCode && data != null) {
        	
        	boolean isloginSuccess = data.getBooleanExtra("isLoginSuccess", false);
        	if(isloginSuccess){
        		String act = data.getStringExtra("request_result");
            	boolean isAutoLogin = data.getBooleanExtra("isAutoLogin", true);
            	// On success, the login result string and the auto-login flag go to LoginTool, and
            	// the cookie store carried by the intent is kept in SyncSettings for later
            	// requests.
            	LoginTool.doLogin(this.getApplicationContext(), "0", act, isAutoLogin, null);
            	
            	CookieStore cookieStore = HttpClientUtils.getCookieStore(data);
            	GlobalTool.printLog("cookieStore == "+cookieStore);
            	SyncSettings.setCookieStore(cookieStore);
        	}
        	
		}
    }
	
	/**
     * 启动本地服务
     */
    private void startSyncService(){
    	// Starts the service without a "sync_command" extra, so this call only brings the service
    	// up.
    	Intent startIntent = new Intent();
    	startIntent.setClass( ContactActivity.this, ContactSyncService.class );
    	startService( startIntent );
    }
	/**
	 * 注册同步进度监听
	 */
    final void attachSyncService(){
    	// The instance is null if the service has not been created yet; in that case no listener
    	// is registered, and this activity does not receive getProgress calls from it.
    	syncService = ContactSyncService.getServiceInstance();
    	if( syncService != null )
    	{
    		syncService.setTransportProgressProcessListener( this );
    	}
	}
    /**
     * 联系人总数
     * @return
     */
	private int getContactsCount(){
    	int count = 0;
        Cursor cur = null;
        try {
        	// Counts raw contact rows that are not deleted or that are linked to a contact; a
        	// failed query yields 0. Callers that format the count text call this twice, so the
        	// query runs twice.
        	cur = getApplicationContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, 
        			new String[]{"_id"}, "deleted = 0 OR contact_id >0", null, null);
        	
        	if(cur!=null){
        		
        		count = cur.getCount();
                
        	}
			
		} catch (Exception e) {
			count = 0;
			DebugLog.warn( "ContactActivity.java getContactsCount() exception!!" );
		}
		finally{
		
			if(cur!=null)
				cur.close();
		
		}

        // Also caches the result in contactCount.
        return contactCount = count;
    }
	/**
	 * 需要备份的联系人数量
	 * @return
	 */
    final int getNeedSyncContactCount(){
		Cursor cur = null;
		int count = 0;
        try {
        	// On an exception, count keeps its initial 0, so the status line is hidden.
        	cur = ContactDao.getNeedSyncCursor(this.getApplicationContext());
        	if(cur!=null){
        		count = cur.getCount();
        	}
			
		} catch (Exception e) {
			DebugLog.warn( "ContactActivity.java getNeedSyncContacts() exception!!" );
		}
		finally{
		
			if(cur!=null)
				cur.close();
		
		}
        
        DebugLog.warn( "getNeedSyncContacts() ="+count);
        
        return count;
    }

    /**
     * 初始化同步状态
     */
    private void refreshSyncStatus()
    {
    	// Status is updated only once the user is logged in; otherwise the change status is
    	// hidden and the time text is left as it is.
    	if( SyncSettings.isLoggedIn() ){
        	if( lastSyncTimeText != null ){
        		String preference_name;
        		// The preference key is the account name when AccountUtils reports a login,
        		// otherwise the stored user name, followed by "contact_recent_sy_time"; for
        		// example, "u1" gives "u1contact_recent_sy_time" in the "global" preferences.
        		if(AccountUtils.isLoggedIn(this)){
        			preference_name = AccountUtils.getAccountName(this);
        		}else{
        			preference_name = GlobalTool.getUseName(this);
        		}
        		// When the key is absent, the text is left as it was.
        		if(getSharedPreferences("global", Context.MODE_PRIVATE).
        				contains(preference_name+"contact_recent_sy_time")){
	        		String broadTime = ModifySharedPreference.getPreferencesStringValue(this, 
	        				"global", preference_name+"contact_recent_sy_time");
	        		lastSyncTimeText.setText( broadTime );
        		}
        	}
        	if(statusText!=null){
        		// The change hint is visible only while at least one contact still needs to be
        		// backed up.
        		if(getNeedSyncContactCount()>0){
        			statusText.setVisibility(View.VISIBLE);
        		}else{
        			statusText.setVisibility(View.INVISIBLE);
        		}
        	}
    	}
        else{
        	if(statusText!=null){
        		statusText.setVisibility(View.INVISIBLE);
        	}
        }
    }
    
	/**
	 * 初始化界面，显示联系人统计等信息
	 */
	public void initViews(){
		itemList = new ArrayList<Map<String, Object>>();
		// Starts empty; getProgress reads its last element at stages 3 and 4.
		resultList = new ArrayList();
        Drawable[] icon=new Drawable[]{
        		
        		getResources().getDrawable(R.drawable.icon_list_upload), 
        		getResources().getDrawable(R.drawable.icon_list_download), 
        		getResources().getDrawable(R.drawable.icon_list_contactmerger)
        		
        };
        
        String[] title=new String[]{
        		
        	getString(R.string.activity_item11),
        	getString(R.string.activity_item21),
        	getString(R.string.activity_item61)
        };
        
        String[] title2=new String[]{
        		
        	getString(R.string.activity_item12),
        	getString(R.string.activity_item22),
        	getString(R.string.activity_item62)
        };
        contactListView= (ListView) findViewById(R.id.lv);
        contactCountText= (TextView) findViewById(R.id.contact_tx);
        lastSyncTimeText = (TextView)findViewById( R.id.contact_lasttime_txt );
        statusText= (TextView) findViewById(R.id.contact_change_status_txt);
        // The format receives the local count twice and then the server total from SyncSettings.
        String countText = String.format(getResources().getString(R.string.activity_contact_tx1),getContactsCount(),getContactsCount(),SyncSettings.getTotalCount());
        contactCountText.setText(countText);
		
        // icon, title and title2 are parallel arrays of three entries, one per menu row.
        for(int i=0;i<title.length;i++){
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("item1_imageivew", icon[i]);
			map.put("item1_bigtv", title[i]);
			map.put("item1_smalltv", title2[i]);
			itemList.add(map);
		}
		
		// The key array and the id array pair up by position: icon to R.id.iv, title to
		// R.id.bigtv, subtitle to R.id.smalltv.
		adapter = new MoreAdapter(this, itemList, R.layout.item, new String[] { 
				"item1_imageivew","item1_bigtv", "item1_smalltv"
				}, new int[] { R.id.iv, R.id.bigtv, R.id.smalltv },"bule");
		contactListView.setAdapter(adapter);
		
		addListener(contactListView);
	}
	
	/**
	 * 发送同步命令
	 * @param cmd
	 */
	public void startSyncCommand( int cmd )
	{
		// The current time in milliseconds becomes the session id. String.valueOf never returns an
		// empty string, so the id is always stored in SyncEngineManager and sent with the command.
		String session_id = String.valueOf( System.currentTimeMillis() );
		if(!TextUtils.isEmpty(session_id)){
			SyncEngineManager.getInstance().setSessionId(session_id);
		}
		Intent startIntent = new Intent();
		startIntent.setClass( this, ContactSyncService.class );
		startIntent.putExtra( "sync_command", cmd );
		startIntent.putExtra("session_id", session_id);
		startService( startIntent );
	}
	
	/**
	 * 监听
	 * @param view
	 */
	 public void addListener(View view) {
		 
		 // Only the contact list gets a click listener; any other view passed in is ignored.
		 if(view==contactListView){
	    	contactListView.setOnItemClickListener(new ContactMenuItemClickListener(ContactActivity.this));
		 }
	 }
	
	 /***
	  * 数据库变化回调，同步完成后刷新同步状态
	  */
	@Override
	public void onDbChanged() {
		
		// Database changes trigger a status refresh only after a completed sync, when the code
		// starts with "3". During a sync, or after a reset to "-1", they are ignored.
		if(progressCode.startsWith("3")){
			refreshSyncStatus();
		}
		
	}
	
	/***
	 * 发送同步命令
	 * @param cmd
	 */
    public void startSyncCommandWithSession( int cmd )
	{
		String session_id = String.valueOf( System.currentTimeMillis() );
		// Same as startSyncCommand: the engine and the service both receive the same session id.
		SyncEngineManager.getInstance().setSessionId(session_id);
		Intent startIntent = new Intent();
		startIntent.setClass( this, ContactSyncService.class );
		startIntent.putExtra( "sync_command", cmd );
		startIntent.putExtra("session_id", session_id);
		startService( startIntent );
	}
    /**
     * 重试对话框
     * @param cmd
     */
    public void showRetryDialog(int cmd){
    	View view=this.getLayoutInflater().inflate(R.layout.layout_retry_dialog, null);
    	TextView title = (TextView) view.findViewById(R.id.retry_title);
    	TextView content = (TextView) view.findViewById(R.id.retry_content);
    	
    	Button retryButton = (Button) view.findViewById(R.id.dialog_retry);
        Button retryCancelButton = (Button) view.findViewById(R.id.dialog_retry_cancel);
        
        // cmd 1 retries the changed-contacts backup, 2 the full backup, 3 the difference recovery
        // and 4 the full recovery. Any other value keeps the layout's texts and leaves the retry
        // button without a listener.
        if(cmd==1||cmd==2){
        	title.setText(getResources().getString(R.string.retry_backup));
        	content.setText(getResources().getString(R.string.retry_backup_content));
        	if(cmd==1)
        		retryButton.setOnClickListener(new ChangedBackupListener(ContactActivity.this));
			if(cmd==2)
				retryButton.setOnClickListener(new AllBackupListener(ContactActivity.this));

        }if(cmd==3||cmd==4){
        	title.setText(getResources().getString(R.string.retry_recevory));
        	content.setText(getResources().getString(R.string.retry_recevory_content));
        	if(cmd==3)
        		retryButton.setOnClickListener(new DiffRecoveryListener(ContactActivity.this));

			if(cmd==4)
				retryButton.setOnClickListener(new AllRecoveryListener(ContactActivity.this));
        }
        // The cancel button is wired for every cmd.
        retryCancelButton.setOnClickListener(new ContactRetryCancelClickListener(ContactActivity.this));
        
        retryDialog = DialogUtils.createCenteredDialog(this, view);
		// The dialog is not shown while the activity is finishing.
		if(retryDialog!=null&&!this.isFinishing()){
			retryDialog.show();
		}
    }
    /**
     * 操作对话框
     * @param cmd
     */
    public void showContactDialog( int cmd){
    	// Clears the recorded code so that onResume does not replay an earlier operation's
    	// progress onto this new dialog.
    	progressCode = "-1";
    	View view=this.getLayoutInflater().inflate(R.layout.layout_contact_dialog, null);
    	TextView title = (TextView) view.findViewById(R.id.dialog_title);
    	Button dialog_btn1 = (Button) view.findViewById(R.id.dialog_btn1);
        Button dialog_btn2 = (Button) view.findViewById(R.id.dialog_btn2);
    	// cmd 2 sets its own title and button texts and wires the two recovery choices. cmd 1 keeps
    	// the layout's texts and wires the two backups.
    	if(cmd==2){
        	title.setText(R.string.activity_contact_dialog_title);
        	dialog_btn1.setText(R.string.activity_contact_dialog_tx1);
        	dialog_btn2.setText(R.string.activity_contact_dialog_tx2);
        }
		
    	if(cmd==2){
    		dialog_btn1.setOnClickListener(new ContactDiffRecoveryClickListener(ContactActivity.this));
            dialog_btn2.setOnClickListener(new ContactAllRecoveryClickListener(ContactActivity.this));
    	}if(cmd==1){
    		// The backup buttons use the guarded listener variants.
    		dialog_btn1.setOnClickListener(new GuardedChangedBackupListener(ContactActivity.this));
            dialog_btn2.setOnClickListener(new GuardedAllBackupListener(ContactActivity.this));
    	}
    	// progressDialog is shared with showAlertDialog, so getProgress closes whichever of the two
    	// was shown last.
    	progressDialog = DialogUtils.createCenteredDialog(this, view);
		if(progressDialog!=null&&!this.isFinishing()){
			progressDialog.show();
		}
    }
    /**
     * 同步对话框
     * @param cmd
     */
    public void showAlertDialog( int cmd ){
    	
    	alertView = this.getLayoutInflater().inflate(R.layout.layout_alert_dialog, null);
		messageText = (TextView) alertView.findViewById(R.id.message);
		progressPercentText = (TextView) alertView.findViewById(R.id.progress_percent);
        progressBar = (ProgressBar) alertView.findViewById(R.id.progress);
        // Max 100 makes the stage values in getProgress (10, 30, 80, 100) percentages.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        cancelButton = (Button) alertView.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new ContactCancelClickListener(ContactActivity.this));
        // cmd 2000 to 2003 each pick a message; any other value keeps the layout's default
        // message.
        if( 2000 == cmd ){
			messageText.setText( R.string.test_btn_json );
		}else if( 2001 == cmd ){
			messageText.setText( R.string.test_btn_http );
		}
		else if( 2002 == cmd ){
			messageText.setText( R.string.test_dif_btn_json );
		}
		else if( 2003 == cmd ){
			messageText.setText( R.string.test_dif_btn_http );
		}
		    		
        progressDialog = DialogUtils.createCenteredDialog(this, alertView);
		if(progressDialog!=null&&!this.isFinishing()){
			progressDialog.show();
		}

		// Registering the listener last means progress reports land on the progress views just
		// inflated above.
		attachSyncService();
		
    }
    /**
     * 将进度更新到前台，主要包括：弹出对话框，同步结果对话框，界面刷新
     */
	@Override
	public void getProgress(String value) {
		
		// The code is stored before parsing so that onResume can replay it; an empty or null value
		// changes nothing else.
		progressCode =value;
		String contactDialogProgress = getResources().getString(R.string.contact_dialog);
		
        if(!TextUtils.isEmpty(value)){
        	// "3-5" splits into ["3","5"]: stage 3 with data "5". A plain "3" has length 1 and
        	// skips the success dialogs.
        	String[] str = value.split("-");
        	// Without progress views, a report only closes the dialog, unless a backup dialog is
        	// pending.
        	if(progressBar!=null){
        			DebugLog.debug("progressBar---------------"+value);
        			if("0".equals(str[0])){
    	    			// Stage 0 shows 10%. Passing the value through getString formats it the
    	    			// same way as String.format below.
    	    			String message = getResources().getString(R.string.contact_dialog,10);
    	    			progressBar.setProgress(10);
    	   		        progressPercentText.setText(message);
    	    		}else if("1".equals(str[0])){
    	    			String message = String.format(contactDialogProgress,30);
    	    			progressBar.setProgress(30);
    	   		        progressPercentText.setText(message);
    	    		}else if("2".equals(str[0])){
    	    			String message = String.format(contactDialogProgress,80);
    	    			// From stage 2 (80%) on, the cancel button is disabled.
    	    			cancelButton.setEnabled(false);
    	    			progressBar.setProgress(80);
    	   		        progressPercentText.setText(message);
    	    		}else if("3".equals(str[0])){
    	    			String message = String.format(contactDialogProgress,100);
    	    			if(str.length==2){
    	    				// The last queued command decides the dialog: 1 or 2 show the backup
    	    				// success dialog, 3 or 4 the recovery one. If resultList is empty,
    	    				// this read throws.
    	    				int cmd = (Integer) resultList.get(resultList.size()-1);
        					if(cmd==1||cmd==2){
        						if(!this.isFinishing()){
        							showSuccessDialog(str[1]);
        						}
        					}else if(cmd==3||cmd==4){
        						showRecoverSuccessDialog(str[1]);
        					}
    	    				
    	    			}
    	    			
    	    			progressBar.setProgress(100);
    	   		        progressPercentText.setText(message);
    	   		        String countText = String.format(getResources().getString(R.string.activity_contact_tx1),getContactsCount(),getContactsCount(),SyncSettings.getTotalCount());
    	   		        contactCountText.setText(countText);
    	   		     
    	    			// If the dialog is still open, it is closed and the count text is rebuilt
    	    			// once more.
    	    			if(progressDialog!=null&&progressDialog.isShowing()){
    	    				progressDialog.dismiss();
    	    				String updatedCountText = String.format(getResources().getString(R.string.activity_contact_tx1),getContactsCount(),getContactsCount(),SyncSettings.getTotalCount());
    	    				contactCountText.setText(updatedCountText);
    	    			}
    	    			// After completion, the last sync time is stored, the shared running flag
    	    			// is set to true, and the status line is refreshed.
    	    			SyncSettings.setLastSyncTime(GlobalTool.getSynchronizationTime(this, "contact_recent_sy_time"));
    	    			DoingServiceActivity.getInstance().setRunning(true);
    	    			refreshSyncStatus();
    	    		}else if("4".equals(str[0])){
    	    			// On failure (stage 4), the retry dialog opens only if the progress dialog
    	    			// was still showing, and it offers the last queued command.
    	    			if(progressDialog!=null&&progressDialog.isShowing()){
    	    				String countText = String.format(getResources().getString(R.string.activity_contact_tx1),getContactsCount(),getContactsCount(),SyncSettings.getTotalCount());
    	    				contactCountText.setText(countText);
    	    				progressDialog.dismiss();
    	    				int cmd = (Integer) resultList.get(resultList.size()-1);
	    					showRetryDialog(cmd);
    	    			}
    	    			DoingServiceActivity.getInstance().setRunning(true);
    	    		}else if("5".equals(str[0])){
    	    			// Stage 5 only closes the dialog.
    	    			if(progressDialog!=null&&progressDialog.isShowing()){
    	    				progressDialog.dismiss();
    	    			}
    	    		}
    		}else{
    			if(progressDialog!=null&&progressDialog.isShowing()){
	    			 if(!backupDialogPending)
	    			 {
	    				 progressDialog.dismiss();
	    			 }
    			}
        	}
        	
        	
        	backupDialogPending = false;
        	
		}
       
	}
	/**
	 * 成功备份或恢复联系人
	 */
    private void showSuccessDialog(String data){
		
		RelativeLayout view=(RelativeLayout)this.getLayoutInflater().inflate(R.layout.dialog_contact_successful, null);
		TextView message = (TextView) view.findViewById(R.id.dialog_contact_message_txtview);
		// Data "0" shows the plain backup-success text; any other value, such as "12", is
		// formatted into the sync result text.
		String message2 = data.equals("0")?getResources().getString(R.string.back_successful):getResources().getString(R.string.sync_contact_successful,data);
		message.setText(message2);
		Dialog successDialog = DialogUtils.createCenteredDialog(ContactActivity.this, view);
		
		Button confirm = (Button) view.findViewById(R.id.dialog_contact_confirm_btn);
		
		// The confirm button and the cancel listener both receive the same dialog so that either
		// one can close it.
		confirm.setOnClickListener(new ContactDialogDismissClickListener(ContactActivity.this, successDialog));
		successDialog.setOnCancelListener(new ContactDialogCancelListener(ContactActivity.this, successDialog));
		if(successDialog!=null&&!this.isFinishing()){
			successDialog.show();
		}
		
	}
	/**
	 * 成功恢复联系人
	 */
	private void showRecoverSuccessDialog(String data){
		
		RelativeLayout view=(RelativeLayout)this.getLayoutInflater().inflate(R.layout.dialog_recover_success_contact, null);
		Dialog successDialog = DialogUtils.createCenteredDialog(ContactActivity.this, view);
		Button pick = (Button) view.findViewById(R.id.dialog_recover_check_btn);
		Button confirm = (Button) view.findViewById(R.id.dialog_recover_confirm_btn);
		TextView message = (TextView) view.findViewById(R.id.dialog_recover_contact_txtview);
		// Data "0" shows the recovery text; any other value is formatted into the sync result
		// text, as in showSuccessDialog.
		String message2 = data.equals("0")?getResources().getString(R.string.recovery_contact_dialog_text):getResources().getString(R.string.sync_contact_successful,data);
		message.setText(message2);
		// The check button and the confirm button both act on this dialog.
		pick.setOnClickListener(new ContactPickClickListener(ContactActivity.this,successDialog));
		confirm.setOnClickListener(new ContactDialogButtonListener(ContactActivity.this, successDialog));
		if(successDialog!=null&&!this.isFinishing()){
			successDialog.show();
		}
		
	}
	
 
    /**
     * 取消同步
     */
    final void cancelSync(){
    	Intent startIntent = new Intent();
    	startIntent.setClass( ContactActivity.this, ContactSyncService.class );
    	// The cancel command 5001, unlike the other commands, sets no session id.
    	startIntent.putExtra( "sync_command", 5001);
    	startService( startIntent );
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: the activity is registered, the service is started, and the layout
        // is set before initViews looks up its views. The receiver is registered last.
        SysApplication.getInstance().registerActivity(this);
        startSyncService();//启动同步服务
        setContentView(R.layout.layout_contact);
        initViews();
        //注册超时广播
        receiver = new ContactTimeoutReceiver(this);
		IntentFilter filter2 = new IntentFilter();
	    filter2.addAction("TIMEOUT_CATION");
	    registerReceiver(receiver,filter2);
    }
    
    @Override
	protected void onDestroy() {
    	
		super.onDestroy();
		// Open dialogs are dismissed before their references are dropped; then the receiver
		// registered in onCreate is unregistered.
		if(retryDialog!=null&&retryDialog.isShowing()){
			retryDialog.dismiss();
			retryDialog = null;
		}
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		itemList.clear();
		if(syncService!=null){
			syncService = null;
		}
	}

    @Override
	protected void onNewIntent(Intent intent) 
    {
		super.onNewIntent(intent);
		// Only sets the flag here; the dialog is opened by onResume, which Android calls after
		// onNewIntent.
		if(intent != null && intent.hasExtra("showbackupdialog"))
		{
			backupDialogPending = true;
		}
	}
	
	@Override
	protected void onPause() {
		
		// Paired with StatService.onResume in onResume.
		StatService.onPause(this);
		
		super.onPause();
		
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
	}

	@Override
	protected void onResume() {
		
		StatService.onResume(this);
        super.onResume();
        String countFormat = getResources().getString(R.string.activity_contact_tx1);
        // When not logged in, the server's count is reset to 0 before the count text is
        // built.
        if(!SyncSettings.isLoggedIn()){
        	// When logged out, the server total is shown as 0.
        	SyncSettings.setTotalCount(0);
        	
        }
        String countText = String.format(countFormat,getContactsCount(),getContactsCount(),SyncSettings.getTotalCount());
        contactCountText.setText(countText);
        // The last recorded code is re-applied to a progress dialog that is still showing, so its
        // bar and texts match the last report.
        if(progressDialog!=null&&progressDialog.isShowing()&&!progressCode.equals("-1")){
        	getProgress(progressCode);
        }
        
        DebugLog.warn("onResume()");
        refreshSyncStatus();

    	if(backupDialogPending)
    	{
    		// Opens the backup choice dialog (cmd 1) and then clears the flag. showContactDialog
    		// also resets progressCode to "-1".
    		showContactDialog(1);
    		backupDialogPending = false;
    	}
    }
}
