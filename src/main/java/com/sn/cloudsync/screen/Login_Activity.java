/*
 * Login screen that fills its form from stored credentials and hands every user action to separate
 * listener objects. onCreate reads the saved login string through loadCredentialPair, which relies
 * on loadSavedCredentials to decode it and keep a single username/password entry. It then reads
 * the is_auto_login flag to decide whether to fill both fields or only the username after an
 * expired session. The static instance points at the latest created screen, and onPause/onResume
 * report to Baidu StatService.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ModifySharedPreference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Login_Activity extends Activity {
    /**
     * Assigned in onCreate to the most recently created login screen; nothing in this class resets
     * it.
     */
    public static Login_Activity instance = null;
    EditText mailboxEdit;
    EditText passwordEdit;
    String username;
    String password;
    CheckBox autoLoginCheckBox;
    private TextView registerText;
    private TextView forgetPasswordText;
    private Button loginButton;
    /**
     * Set to true in both branches of onCreate, matching the checkbox being checked on every
     * start.
     */
    boolean autoLoginSelected = false;
    Context context = null;
    Activity activity = null;

    /**
     * 从SharedPreference读物保存的用户名和密码
     */
    private HashMap loadSavedCredentials() {
        // The "login_data" entry holds the encoded credentials; a missing or empty value falls
        // through to the final return null.
        String credData = ModifySharedPreference.getPreferencesStringValue(context, "global", "login_data");
        if (!TextUtils.isEmpty(credData)) {
            HashMap credMap = GlobalTool.decodeCredData(credData);
            if (credMap != null && !credMap.isEmpty()) {
                Iterator iterator = credMap.entrySet().iterator();
                // Only the first entry the decoded map yields is used; with several entries, which
                // one comes first depends on HashMap iteration order.
                if (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    // An empty username counts as having no saved credentials, so callers get null
                    // rather than a blank pair.
                    if (!TextUtils.isEmpty(key)) {
                        HashMap<String, String> retMap = new HashMap<String, String>();
                        retMap.put(key, value);
                        return retMap;
                    } else {
                        GlobalTool.printLog("get saved username and password");
                        return null;
                    }
                }
            }
        } else {
            GlobalTool.printLog("credData is null");
        }
        return null;
    }

    /**
     * Turns the one-entry map into {username, password}, or returns null when nothing usable is
     * stored; it never returns an empty array, so a non-null result always has two slots.
     */
    private String[] loadCredentialPair() {
        String[] pair = new String[2];
        HashMap map = loadSavedCredentials();
        if (map != null) {
            Iterator iterator = map.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                pair[0] = (String) entry.getKey();
                pair[1] = (String) entry.getValue();
                return pair;
            }

        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().registerActivity(this);
        setContentView(R.layout.activity_login);
        instance = this;
        context = this;
        activity = this;

        // True when this screen was opened because a session ran out; the username is then
        // restored even when auto-login is off.
        boolean intentTag = getIntent().getBooleanExtra("loginOutOfTime", false);

        mailboxEdit = (EditText) findViewById(R.id.mailbox_cellnumber);
        passwordEdit = (EditText) findViewById(R.id.input_password);
        loginButton = (Button) findViewById(R.id.login);
        autoLoginCheckBox = (CheckBox) findViewById(R.id.password_enable_cb);
        forgetPasswordText = (TextView) findViewById(R.id.forget_password);
        registerText = (TextView) findViewById(R.id.register);
        forgetPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordText.getPaint().setAntiAlias(true);

        String[] usernamePassword = loadCredentialPair();
        boolean isAutoLogin = ModifySharedPreference.getPreferencesBooleanValue(context, "global",
                                                                                "is_auto_login",
                                                                                false);
        String username = null, password = null;
        if (usernamePassword != null && usernamePassword.length > 0) {
            username = usernamePassword[0];
            password = usernamePassword[1];
        }

        // With auto-login on, both fields are filled; if nothing was saved, username and password
        // are still null and the fields stay empty.
        if (isAutoLogin) {
            mailboxEdit.setText(username);
            passwordEdit.setText(password);
            autoLoginCheckBox.setChecked(true);
            autoLoginSelected = true;
        } else {
            // The checkbox also starts checked in this branch, so auto-login is on by default
            // until the user clears it.
            autoLoginCheckBox.setChecked(true);
            autoLoginSelected = true;
            GlobalTool.printLog("not select auto login");
            if (intentTag) {
                mailboxEdit.setText(username);
            }
        }

        forgetPasswordText.setOnClickListener(new LoginForgetPasswordListener(Login_Activity.this));
        // Checkbox changes go to AutoLoginCheckListener.
        autoLoginCheckBox.setOnCheckedChangeListener(new AutoLoginCheckListener(this));
        loginButton.setOnClickListener(new LoginClickListener(this));

        registerText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        registerText.getPaint().setAntiAlias(true);
        registerText.setOnClickListener(new LoginRegisterListener(this));
    }

    @Override
    protected void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatService.onResume(this);
        super.onResume();
    }
}
