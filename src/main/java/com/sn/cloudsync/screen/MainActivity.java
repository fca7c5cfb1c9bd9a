/*
 * Main screen of the app, built as a ScrollLayout that holds one custom page with four image
 * buttons, a top text and a settings button. onCreate makes sure a server address is stored,
 * writes the code address, starts SyncService, builds the page, resets the is_updating flag, tries
 * an auto-login through LoginTool whose results arrive on MainHandler, and runs one update check
 * when SyncSettings reports one is due. onResume redraws the user name and hint text from the
 * login state and the stored history "index". The back key opens a quit dialog built with the
 * shared showCenteredDialog helper, which the server-address dialog uses as well.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.service.SyncService;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.MHistorySharedPreference;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.UpdateManager;

/**
 * 主界面
 */
public class MainActivity extends Activity implements View.OnClickListener, OnScrollPositionListener {
    /**
     * 检测是否有新版本
     */
    private UpdateManager updateManager = null;
    /**
     * 主体部分的可滚动的View
     */
    protected ScrollLayout scrollLayout;
    /**
     * 顶部显示文字
     */
    private TextView topText;
    /**
     * 设置键
     */
    private Button settingButton;
    /**
     * 自定义布局
     */
    private View customLayout;
    private TextView usernameText;
    private AlertDialog alertDialog;
    /**
     * 左上角的图片
     */
    ImageView leftTopImage;
    /**
     * 右上角的图片
     */
    ImageView rightTopImage;
    /**
     * 左下角的图片
     */
    ImageView leftBottomImage;
    /**
     * 右下角的图片
     */
    ImageView rightBottomImage;
    Animation animation;
    private LinearLayout messageLayout;
    /**
     * 默认的联系人头像
     */
    private ImageView defaultContactImage;
    /**
     * 未同步文字
     */
    private TextView notSyncText;
    /**
     * 输入服务器地址的Dialog
     */
    Dialog ipDialog;
    /**
     * Activity
     */
    private Activity activity = null;
    /**
     * 主界面需要处理的请求事件的处理器
     */
    private Handler handler = new MainHandler(MainActivity.this);

    /**
     * 显示宽度适配屏幕的对话框
     */
    public static Dialog showCenteredDialog(Activity activity, View view) {
        // Stays null when activity or view is null, so callers must pass both to get a dialog
        // back.
        Dialog dialog = null;
        if (activity != null && view != null) {
            int contentPaddingLeft = activity.getResources()
                    .getDimensionPixelOffset(R.dimen.padding_Parent_left);
            dialog = new Dialog(activity, R.style.dialog);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog is already showing when the helper returns; the content view and size are
            // applied to its window afterwards.
            dialog.show();

            Window window = dialog.getWindow();
            window.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            Display display = activity.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // Uses the shorter screen side so the width is the same in portrait and landscape;
            // e.g. a 1080x1920 display with 30px padding gives 1080 - 60 = 1020px.
            width = width < height ? width : height;
            width = width - contentPaddingLeft * 2;
            window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

            return dialog;
        }
        return dialog;
    }

    /*
     * 刷新主界面上的地址及提示文字
     */
    final void refreshMessageView() {
    	// 如果已经初始化，显示绑定的地址和联系人图像
        if (SyncSettings.isLoggedIn()) {
            // The logged-in user name is shown under the contact image.
            String addressString = SyncSettings.getUserName();

            // 显示联系人图像和其下的地址
            if (Integer.valueOf(MHistorySharedPreference.getPreferencesStringValue(this, "index"))
                    .intValue() == 1) {
                messageLayout.setVisibility(View.VISIBLE);
                notSyncText.setVisibility(View.VISIBLE);
                usernameText.setText(addressString);
                notSyncText.setText(getResources().getString(R.string.main_content));
            }

            // 显示联系人图像和其下的地址
            if (Integer.valueOf(MHistorySharedPreference.getPreferencesStringValue(this, "index"))
                    .intValue() > 1) {
                messageLayout.setVisibility(View.VISIBLE);
                usernameText.setText(addressString);
                notSyncText.setVisibility(View.GONE);
            }
        } else {
            // Logged out: the name block is hidden and the hint switches to activity_main_txt.
            messageLayout.setVisibility(View.GONE);
            notSyncText.setVisibility(View.VISIBLE);
            notSyncText.setText(getResources().getString(R.string.activity_main_txt));
        }
    }

    /**
     * 如果设定为自动登录，则执行自动登录
     */
    private void autoLoginIfNeeded() {
        // 未登录且设置了自动登录时，尝试自动登录
        boolean hasLogined = SyncSettings.isLoggedIn();
        boolean isAutoLogin = ModifySharedPreference.getPreferencesBooleanValue(getApplicationContext(),
                                                                                "global",
                                                                                "is_auto_login",
                                                                                false);
        // An auto-login runs only when the flag is set and no session is active, so an already
        // logged-in user is not logged in a second time.
        if (isAutoLogin && !hasLogined) {
            LoginTool loginTool = new LoginTool(MainActivity.this);
            // LoginTool reports its outcome to MainHandler through this handler.
            loginTool.setHandler(handler);
            // 自动登录
            loginTool.startLogin(true, true, null);
        } else {
            GlobalTool.printLog("isAutoLogin == " + isAutoLogin + " , hasLogined == " + hasLogined);
        }
    }

    /**
     * 如果检测到有新的版本，则升级新版本
     */
    private void checkForUpdate() {
        // The is_updating flag keeps a second update from starting; onCreate and onStop set it
        // back to false.
        boolean isUpdating = ModifySharedPreference.getPreferencesBooleanValue(getApplicationContext(),
                                                                               "global",
                                                                               "is_updating",
                                                                               false);
        if (!isUpdating) {
            String serverAddr = "http://";
            serverAddr += ModifySharedPreference
                    .getPreferencesStringValue(getApplicationContext(), "global", "address");

            // 用保存的设备号设置IMEI
            String deviceId = ModifySharedPreference
                    .getPreferencesStringValue(getApplicationContext(), "global", "device_id");
            // The saved device id is passed to GlobalTool.setRealIMEI before the update request is
            // built.
            GlobalTool.setRealIMEI(getApplicationContext(), deviceId);

            String url = serverAddr + "/cloud-api/version/upgrade?";

            // The query carries platform, then sysVersion (the Android release) and panVersion
            // (this app's version name), in that order.
            url += "platform=Androidsync";
            url += "&sysVersion=" + Build.VERSION.RELEASE;
            url += "&panVersion=" + GlobalTool.getCurrentVersionName(this);

            // onCreate sets activity before it calls checkForUpdate, so this check passes on that
            // path.
            if (activity != null) {
                updateManager = new UpdateManager(activity);
                updateManager.startUpdate(true, url);
            }
        } else {
            GlobalTool.printLog("it is updating in MainActivity...");
        }
    }

    /**
     * 处理返回键时的退出程序对话框
     */
    private void showQuitDialog() {
        // Reuses the history-clear dialog layout and replaces its title with the quit question.
        RelativeLayout view = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.dialog_history_clear, null);
        TextView title = (TextView) view.findViewById(R.id.dialog_history_title);
        Button buttonOk = (Button) view.findViewById(R.id.button_history_ok_dialog);
        Button buttonCancel = (Button) view.findViewById(R.id.button_history_cancel_dialog);

        title.setText(R.string.sure_quit_application);
        Dialog dialog = MainActivity.showCenteredDialog(MainActivity.this, view);
        // OK goes to LogoutClickListener, and Cancel closes this same dialog through
        // DialogDismissListener.
        buttonOk.setOnClickListener(new LogoutClickListener(MainActivity.this));
        buttonCancel.setOnClickListener(new DialogDismissListener(MainActivity.this, dialog));
        // showCenteredDialog has already shown the dialog, so this normally skips a second show.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Builds the single page that onCreate adds to scrollLayout; refreshMessageView and onStop use
     * the views found here, so it must run before them.
     */
    public void initCustomLayout() {
        GlobalTool.printLog("width == "+getWindowManager().getDefaultDisplay().getWidth()
                +", height == "+getWindowManager().getDefaultDisplay().getHeight());
        customLayout = getLayoutInflater().inflate(R.layout.main_activity_custom_layout, null);
        leftTopImage = (ImageView) customLayout.findViewById(R.id.lefttop);
        rightTopImage = (ImageView) customLayout.findViewById(R.id.righttop);
        leftBottomImage = (ImageView) customLayout.findViewById(R.id.leftdown);
        rightBottomImage = (ImageView) customLayout.findViewById(R.id.rightdown);
        messageLayout = (LinearLayout) customLayout.findViewById(R.id.main_message_layout);
        defaultContactImage = (ImageView) customLayout.findViewById(R.id.contact_default_img);
        usernameText = (TextView) customLayout.findViewById(R.id.suning_username);
        notSyncText = (TextView) customLayout
                .findViewById(R.id.main_activity_not_sync_txtview);

        // 主屏四个图标的点击事件通过该函数实现
        leftTopImage.setOnClickListener(new ContactClickListener(MainActivity.this));
        // Each corner image gets its own listener class: contact, call log, SMS and picture.
        rightTopImage.setOnClickListener(new CallLogClickListener(MainActivity.this));
        leftBottomImage.setOnClickListener(new SmsClickListener(MainActivity.this));
        rightBottomImage.setOnClickListener(new PictureClickListener(MainActivity.this));
    }

    /**
     * 滚动到首屏时更新顶部文字
     */
    @Override
    public void onScrolled(int scrollFromPosition, int scrollToPosition) {
        // The top text is reset only when the scroll ends on the first screen after actually
        // changing screens.
        if (scrollFromPosition != scrollToPosition) {
            if (scrollToPosition == 0) {
                topText.setText(getResources().getString(R.string.activity_top));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // dismiss alertDialog.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * 设置键与顶部文字的点击事件
     */
    @Override
    public void onClick(View v) {
        // The settings button logs a "more" statistics event and then opens Setting_Activity.
        if (v == settingButton) {
            StatService.onEvent(this, "more", "more1");
            startActivity(new Intent(MainActivity.this, Setting_Activity.class));
        }
        // 点击顶部文字时显示设置同步地址的对话框
        if (v.getId() == R.id.main_tx0) {
            LinearLayout ip_Layout = (LinearLayout) getLayoutInflater().inflate(R.layout.temp_ip_layout,
                    null);

            // 显示自定义对话框
            ipDialog = showCenteredDialog(this, ip_Layout);
            Button ipBtn = (Button) ip_Layout.findViewById(R.id.ip_btn);
            EditText ipEdtx = (EditText) ip_Layout.findViewById(R.id.ip_edit);
            // The field starts with the stored address, and ServerAddressSaveListener gets the
            // EditText so it can read the new value.
            ipEdtx.setText(ModifySharedPreference.getPreferencesStringValue(getApplicationContext(), "global", "address"));
            ipBtn.setOnClickListener(new ServerAddressSaveListener(MainActivity.this, ipEdtx));
            ipDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().registerActivity(this);
        setContentView(R.layout.main_activity_general_layout);
        // 设置默认的服务器地址 (kept when one was saved from the address dialog)
        if (TextUtils.isEmpty(ModifySharedPreference.getPreferencesStringValue(getApplicationContext(), "global", "address")))
            ModifySharedPreference.commitStringSharedPreferences(getApplicationContext(), "global", "address", "sync-server.example");
        // Unlike the server address, codeaddress is overwritten on every creation.
        ModifySharedPreference.commitStringSharedPreferences(getApplicationContext(), "globalcode", "codeaddress", "code-server.example");
        Intent intent = new Intent();
        intent.setClass(this, SyncService.class);
        // SyncService is started on every creation of this screen.
        startService(intent);
        scrollLayout = (ScrollLayout) findViewById(R.id.scrolllayout);
        // Registers this screen so onScrolled receives scrollLayout's position changes.
        scrollLayout.addScreenListener(this);
        topText = (TextView) findViewById(R.id.main_tx0);
        settingButton = (Button) findViewById(R.id.imageBtn0);
        settingButton.setOnClickListener(this);
        initCustomLayout();
        scrollLayout.addView(customLayout);
        // Shows the custom page, the only screen added, as position 0.
        scrollLayout.setToScreen(0);

        activity = MainActivity.this;
        GlobalTool.printLog("main activity onCreate");
        // 重置正在更新状态
        ModifySharedPreference.commitBooleanSharedPreferences(getApplicationContext(), "global", "is_updating", false);
        // 自动登陆
        autoLoginIfNeeded();
        // 启动时检测一次更新
        if (SyncSettings.isUpdateCheckDue()) {
            // The due flag is cleared before the check runs, so later creations skip the check
            // until SyncSettings marks it due again.
            SyncSettings.setUpdateCheckDue(false);
            checkForUpdate();
            GlobalTool.printLog("auto update dev");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalTool.printLog("onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 返回键弹出退出对话框; the dialog's buttons decide, so the key is consumed
                showQuitDialog();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every resume, so login changes made in other screens appear when the user
        // returns.
        refreshMessageView();

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        StatService.onResume(this);
    }

    @Override
    protected void onStop() {
        // Clears any running animation on the four corner images before the screen stops.
        leftBottomImage.clearAnimation();
        rightBottomImage.clearAnimation();
        leftTopImage.clearAnimation();
        rightTopImage.clearAnimation();
        GlobalTool.printLog("main activity onStop");
        // 重置正在更新状态
        ModifySharedPreference.commitBooleanSharedPreferences(getApplicationContext(), "global", "is_updating", false);
        super.onStop();
    }
}
