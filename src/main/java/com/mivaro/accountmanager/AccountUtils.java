package com.mivaro.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.mivaro.accountmanager.util.PasswordUtils;

/**
 * 账户信息处理工具类
 * 
 */
public final class AccountUtils {

    public static String getAccountName(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Only the first account of this type is used. The result is null when there is none.
        Account[] accounts = accountManager.getAccountsByType("com.mivaro");
        String accountName = null;
        if (accounts.length != 0) {
            // 获取账户名
            accountName = accounts[0].name;
        }
        return accountName;
    }

    public static void saveAccountStatus(Context context, String key, boolean isLogin) {
        // An empty or null key is skipped and logged. commit writes synchronously.
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences preference = context.getSharedPreferences("account_status_info",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean(key, isLogin);
            editor.commit();
        } else {
            Log.e("wwwwwwwwwwwwwwwwwwwwwwwwwww", "commit preference key is null");
        }
    }

    public static String getAccountPassword(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.mivaro");
        String accountPassword = null;
        if (accounts.length != 0) {
            // 获取账户密码
            accountPassword = PasswordUtils.decrypt(accountManager.getPassword(accounts[0]));
        }
        return accountPassword;
    }
}
