/*
 * Static helpers over the account state. The first "com.mivaro" account in the system
 * AccountManager supplies the name and password, and the private preferences file
 * "account_status_info" keeps the login flag that AccountRequestTask writes after a login or
 * logout. isLoggedIn combines the two.
 */
package com.mivaro.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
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
        Account[] accounts = accountManager.getAccountsByType("com.mivaro");
        String accountName = null;
        // With several accounts of that type only the first is used; with none, the result is
        // null.
        if (accounts.length != 0) {
            // 获取账户名
            accountName = accounts[0].name;
        }
        return accountName;
    }

    public static void saveAccountStatus(Context context, String key, boolean isLogin) {
        // An empty or null key only logs, and nothing is saved.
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

    /**
     * Whether the account app is there to sign in through: something answers its login action.
     */
    public static boolean canUseAccountLogin(Context context) {
        // True when at least one activity resolves the login action.
        return !context.getPackageManager()
                .queryIntentActivities(new Intent("com.mivaro.account.action.LOGIN"), 0).isEmpty();
    }

    /**
     * Whether an account is signed in there: the account app holds one and the last account login
     * or logout (saveAccountStatus) left it signed in.
     */
    public static boolean isLoggedIn(Context context) {
        // Both must hold. The flag defaults to false, so an account with no login recorded yet
        // still reads as signed out.
        return getAccountName(context) != null && context
                .getSharedPreferences("account_status_info", Context.MODE_PRIVATE).getBoolean("account_status", false);
    }

    public static String getAccountPassword(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.mivaro");
        String accountPassword = null;
        // With no account the result is null and PasswordUtils.decrypt is never called; otherwise
        // the stored value goes through it before it is returned.
        if (accounts.length != 0) {
            // 获取账户密码
            accountPassword = PasswordUtils.decrypt(accountManager.getPassword(accounts[0]));
        }
        return accountPassword;
    }
}
