/*
 * Screen for backing up and restoring SMS. It starts `MessageSyncService` on creation and shows a
 * two-row list (upload, download) whose taps go to `SmsMenuClickListener`. When a sync runs,
 * `showProgressDialog` opens a progress dialog and registers this activity for service callbacks.
 * `getProgress` turns stage codes into fixed percentages; it refreshes local and cloud message
 * counts and the last sync time when done, or shows a retry dialog when the sync fails. Counts and
 * sync time are also refreshed in `onResume`, which registers a timeout broadcast receiver that
 * `onPause` removes.
 */
package com.sn.cloudsync.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.sn.cloudsync.service.MessageSyncService;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.mivaro.accountmanager.AccountUtils;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * SMS backup/restore screen. MessageSyncService reports progress through getProgress and the result
 * count through getCount.
 */
public class SmsActivity extends Activity implements MessageSyncService.TransportProgressProcess
{

    /**
     * Static, so it is shared by all instances and survives recreation; -1 until `getCount`
     * reports. `showSuccessDialog` shows generic text for any value of 0 or less.
     */
    private static int syncedCount = -1; 

    private MoreAdapter adapter;

    private List dataList;

    private ListView smsListView;

    TextView contactSmsView;
    private TextView syncTimeView;
    private TextView progressPercentView;

    private ProgressBar progressBar;

    private Button cancelButton;

    Dialog progressDialog;
    
    Dialog successDialog;
    
    Dialog retryDialog;

    /**
     * Read as a list of `Integer`s; its last entry decides which retry dialog an error opens.
     */
    List operationList;

    /**
     * Refreshed from the login state on every resume and decides whether cloud counts and sync
     * time are shown.
     */
    boolean syncEnabled;

    private MessageSyncService syncService;
    
    private SmsTimeoutReceiver receiver;
    
    /**
     * Uses whatever service instance is running; if none is, no progress callbacks reach this
     * screen.
     */
    private void bindSyncService()
    {
        syncService = MessageSyncService.getServiceInstance();
        if(null != syncService)
        {
            syncService.setTransportProgressProcessListener(this);
        }
    }
    
    private void setSyncedCount(int count)
    {
        syncedCount = count;
    }

    /**
     * Counts SMS rows whose type is not 3. Any failure, including a null cursor making `getCount`
     * throw, yields 0; the cursor is closed in every case.
     */
    final int getSmsCount()
    {
        Cursor smsCursor = null;
        int count = 0;
        try
        {
            Uri smsUri = Uri.parse("content://sms/");
            smsCursor = getContentResolver().query(smsUri, null, "type != 3", null, null);
            count = smsCursor.getCount();
        }
        catch(Exception ex)
        {
            count = 0;
        }
        finally
        {
            if(smsCursor != null)
                smsCursor.close();
        }
        return count;
    }

    private void startSyncService()
    {
        // Carries no command extra, unlike `cancelSync`.
        Intent intent = new Intent();

        intent.setClass(SmsActivity.this, MessageSyncService.class);

        startService(intent);
    }

    final void cancelSync()
    {
        Intent intent = new Intent();

        intent.setClass(SmsActivity.this, MessageSyncService.class);

        // The service reads this command code from the extra; the request travels through
        // `startService`, which reaches the already running service.
        intent.putExtra("sync_command", 5001);

        startService(intent);

    }
    
    private void showSuccessDialog()
    {
        RelativeLayout dialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_recover_success_message,
            null);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.dialog_recover_check_btn);
        Button confirmBtn = (Button) dialogView.findViewById(R.id.dialog_recover_confirm_btn);
        TextView contentTextView = (TextView) dialogView.findViewById(R.id.dialog_recover_message_txtview);
        
        // With `syncedCount` 12, the message is `sync_message_successful` formatted with 12; with
        // 0 or -1 it is the fixed recovery text.
        contentTextView
            .setText(syncedCount <= 0 ? getResources().getString(R.string.recovery_message_dialog_text)
                : getResources().getString(R.string.sync_message_successful, syncedCount));
        
        successDialog = DialogUtils.createCenteredDialog(this, dialogView);
        
        cancelBtn.setOnClickListener(new SmsRecoverCheckClickListener(this));
        
        confirmBtn.setOnClickListener(new SmsDataInfoClickListener(this));
        // A fresh dialog is built on each call and only shown if it exists and is not already
        // visible.
        if(successDialog != null && !successDialog.isShowing())
        {
            successDialog.show();
        }
    }

    public void initViews()
    {
        // 初始化页面中的所有元素：一些数据消息，以及处理事件

        // 初始化列表数据
        dataList = new ArrayList();
        operationList = new ArrayList();
        smsListView = (ListView) findViewById(R.id.lv_sms);
        contactSmsView = (TextView) findViewById(R.id.contact_sms);
        syncTimeView = (TextView) findViewById(R.id.synchronization_time);
        String title;

        // 列表的图标数据源
        Drawable[] icons = new Drawable[] {getResources().getDrawable(R.drawable.icon_list_upload),
            getResources().getDrawable(R.drawable.icon_list_download) };

        // 列表项的标题数据源
        String[] titles = new String[] {
            getString(R.string.activity_backup_tx11), getString(R.string.activity_backup_tx21) };
        // 列表项的副标题的文字
        String[] subtitles = new String[] { getString(R.string.activity_backup_tx13),
            getString(R.string.activity_backup_tx23) };
        // icons, titles and subtitles are parallel arrays and must stay the same length
        // (2).
        for(int i = 0; i < titles.length; i++)
        {
            // Keys match the first argument array given to `MoreAdapter` below.
            Map map = new HashMap<String, Object>();
            Drawable pic = icons[i];
            title = titles[i];
            map.put("item1_imageivew", pic);
            map.put("item1_bigtv", title);
            map.put("item1_smalltv", subtitles[i]);

            dataList.add(map);
        }

        /**
         * 实例化适配器
         */

        adapter = new MoreAdapter(this, dataList, R.layout.item, new String[] { "item1_imageivew", "item1_bigtv",
            "item1_smalltv" }, new int[] { R.id.iv, R.id.bigtv, R.id.smalltv }, "purple");
        // 给适配器填充数据
        smsListView.setAdapter(adapter);

        // 列表项的添加监听事件
        addListener(smsListView);

    }

    /**
     * Only type 2 sets the restore-specific title, content and retry action; any other type keeps
     * the layout's texts and gives the retry button no listener here.
     */
    public void showRetryDialog(int type)
    {
        View view = getLayoutInflater().inflate(R.layout.layout_retry_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.retry_title);
        TextView content = (TextView) view.findViewById(R.id.retry_content);
        Button retry = (Button) view.findViewById(R.id.dialog_retry);
        Button cancel = (Button) view.findViewById(R.id.dialog_retry_cancel);
        if(type == 2)
        {
            title.setText(getResources().getString(R.string.retry_recevory));
            content.setText(getResources().getString(R.string.retry_recevory_content));
            retry.setOnClickListener(new SmsSyncClickListener(this));
        }

        cancel.setOnClickListener(new SmsDismissClickListener(this));
        // The dialog is not attached to a window that is already finishing.
        if(!isFinishing())
        {
            retryDialog = DialogUtils.createCenteredDialog(this, view);
            retryDialog.show();
        }
    }

    // 添加监听
    public void addListener(View v)
    {
        // 给列表项添加点击事件
        if(v == smsListView)
        {
            smsListView.setOnItemClickListener(new SmsMenuClickListener(this));
        }

    }

    @SuppressLint("InflateParams")
    public void showProgressDialog(int type)
    {
        View view = getLayoutInflater().inflate(R.layout.layout_alert_dialog, null);
        TextView message = (TextView) view.findViewById(R.id.message);
        progressPercentView = (TextView) view.findViewById(R.id.progress_percent);
        // Type 1 swaps the message for the restore title; other types keep the layout's default
        // message.
        if(type == 1)
        {
            message.setText(getResources().getString(R.string.activity_backup_tx21));
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setProgress(0);
        // The bar runs 0 to 100; `getProgress` moves it in fixed steps.
        progressBar.setMax(100);
        cancelButton = (Button) view.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new SmsCancelClickListener(this));
        if(!isFinishing())
        {
            progressDialog = DialogUtils.createCenteredDialog(this, view);
            progressDialog.show();
        }
        
        // Registers for progress only after progressBar exists; getProgress ignores callbacks while
        // it is null.
        bindSyncService();
    }

    /**
     * Service callback with the number of messages handled: stores it, shows the success dialog,
     * and closes the progress dialog.
     */
    @Override
    public void getCount(int count)
    {
        setSyncedCount(count);
        showSuccessDialog();
        if(null != progressDialog && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        
    }

    @Override
    public void getProgress(int progess)
    {
        String progressFormat = getResources().getString(R.string.contact_dialog);
        if(progressBar != null)
        {
            DebugLog.debug("progressBar---------------" + progess);
            if(progess == 0)// 开始同步
            {
                progressBar.setProgress(10);
                String message = String.format(progressFormat, 10);
                progressPercentView.setText(message);
            }
            else if(1 == progess)
            {
                progressBar.setProgress(30);
                String message = String.format(progressFormat, 30);
                progressPercentView.setText(message);
            }
            else if(2 == progess)
            {
                progressBar.setProgress(80);
                String message = String.format(progressFormat, 80);
                // From this stage on, the sync can no longer be cancelled from the dialog.
                cancelButton.setEnabled(false);
                progressPercentView.setText(message);
            }
            else if(3 == progess)
            {
                progressBar.setProgress(100);
                String message = String.format(progressFormat, 100);
                progressPercentView.setText(message);
                if(null != progressDialog && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                // The format takes the local count twice, then the cloud count kept in
                // `SyncSettings`.
                String countText = String.format(getResources().getString(R.string.activity_data_tx1), getSmsCount(),
                    getSmsCount(), SyncSettings.getCloudSmsCount());
                contactSmsView.setText(countText);
                // Reads the stored sync time for the current account and mirrors it into
                // `SyncSettings` before displaying it.
                SyncSettings.setLastSyncTime(GlobalTool.getSynchronizationTime(SmsActivity.this, "message_Recent_sy_time"));
                
                syncTimeView.setText(SyncSettings.getLastSyncTime());
                // The same call is made on error and in `onDestroy`.
                DoingServiceActivity.getInstance().setRunning(true);
                // Closes any success dialog already up (`getCount` may have opened one) so only
                // the new one remains.
                if(null != successDialog && successDialog.isShowing())
                {
                    successDialog.dismiss();
                }
                showSuccessDialog();
            }
            else if(-1 == progess)// 同步出错
            {
                // The retry dialog appears only if the progress dialog was still open; after the
                // user has backed out of it, an error just refreshes the running flag.
                if(null != progressDialog && progressDialog.isShowing())
                {
                    String message = String.format(getResources().getString(R.string.activity_data_tx1), getSmsCount(),
                        getSmsCount(), SyncSettings.getCloudSmsCount());
                    contactSmsView.setText(message);
                    progressDialog.dismiss();
                    // The last entry of operationList picks the retry dialog type; an empty list
                    // throws here.
                    showRetryDialog((Integer) operationList.get(operationList.size() - 1));
                }
                DoingServiceActivity.getInstance().setRunning(true);
            }
            else if(4 == progess)
            {
                String countText = String.format(getResources().getString(R.string.activity_data_tx1), getSmsCount(),
                    getSmsCount(), SyncSettings.getCloudSmsCount());
                contactSmsView.setText(countText);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        boolean isLoginSuccess = false;
        // Only an OK result for the account login request whose `isLoginSuccess` extra is true is
        // acted on; a missing extra counts as false.
        if(LoginTool.START_SNACCOUNT_LOGIN_RESULT == requestCode && RESULT_OK == resultCode && null != data
            && data.getBooleanExtra("isLoginSuccess", isLoginSuccess))
        {
            String username = data.getStringExtra("request_result");

            boolean isAutoLogin = data.getBooleanExtra("isAutoLogin", true);
            LoginTool.doLogin(getApplicationContext(), "0", username, isAutoLogin, null);

            // 将cookiestore存起来
            CookieStore cookiestore = HttpClientUtils.getCookieStore(data);
            GlobalTool.printLog("cookieStore == " + cookiestore);
            SyncSettings.setCookieStore(cookiestore);
        }

    }

    // 初始化视图
    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SysApplication.getInstance().registerActivity(this);
        
        setContentView(R.layout.layout_sms);

        // 先启动服务
        startSyncService();

        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The service outlives this screen: it stops calling back into it, and as no one here
        // hears a running sync end, the next one may start.
        if(null != syncService)
        {
            syncService.setTransportProgressProcessListener(null);
            DoingServiceActivity.getInstance().setRunning(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            if(successDialog != null && successDialog.isShowing())
            {
                successDialog.dismiss();
            }
            if(retryDialog != null && retryDialog.isShowing())
            {
                retryDialog.dismiss();
            }
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*******************************
     * 百度自动统计
     *****************************/

    @Override
    protected void onPause()
    {
        StatService.onPause(this);
        // Pairs with the registration in `onResume`; null before the first resume.
        if(null != receiver)
        {
            this.unregisterReceiver(receiver);
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        
        super.onResume();
        StatService.onResume(this);
        // When logged out, the cloud count is reset to 0, so the count text shows no cloud
        // messages.
        syncEnabled = SyncSettings.isLoggedIn();
        String countFormat = getResources().getString(R.string.activity_data_tx1);
        if(!syncEnabled)
        {
            SyncSettings.setCloudSmsCount(0);
        }
        String countText = String.format(countFormat, getSmsCount(), getSmsCount(), SyncSettings.getCloudSmsCount());
        contactSmsView.setText(countText);
        // 让同步时间再次显示
        if(syncEnabled)
        {
            SharedPreferences global = getSharedPreferences("global", Context.MODE_PRIVATE);
            String name;
            // The account name comes from the account system when it is usable, otherwise from the
            // name `GlobalTool` keeps.
            if(AccountUtils.canUseAccountLogin(this))
            {
                name = AccountUtils.getAccountName(this);
            }
            else
            {
                name = GlobalTool.getUseName(this);
            }

            // The stored time's key is the account name followed directly by
            // `message_Recent_sy_time`; without it, the placeholder text `main_content` is shown.
            if(global.contains(name + "" + "message_Recent_sy_time"))
            {
                String syncTime = ModifySharedPreference.getPreferencesStringValue(this, "global", name + ""
                    + "message_Recent_sy_time");
                syncTimeView.setText(syncTime);
            }
            else
            {
                syncTimeView.setText(getString(R.string.main_content));
            }
        }
        else
        {
            syncTimeView.setText("");
        }
        // A new receiver listening for the `TIMEOUT_CATION` action is registered on every resume
        // and removed in `onPause`.
        receiver = new SmsTimeoutReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("TIMEOUT_CATION");
        this.registerReceiver(receiver, filter);
        
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Closes the progress dialog when the screen is no longer visible; progress callbacks can
        // still arrive but update no visible dialog.
        if(null != progressDialog && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

}
