/*
 * Stand-in for the account app, another program that is not here: it holds accounts of type
 * com.mivaro (addAccount stores one, its password Base64 as PasswordUtils reads it) and answers
 * com.mivaro.account.action.LOGIN. It signs in at the server the caller names (the server_url
 * parts, request_type 2 for GET, pbe_encrypt_type) with the account it holds, and hands back
 * isLoginSuccess, request_result (the server's answer), isAutoLogin and its cookies.
 */
package com.mivaro.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.mivaro.accountmanager.model.SNUrlMaker;
import com.sn.cloudsync.tools.PBECoder;

import java.io.Serializable;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    public static final String ACTION_LOGIN = "com.mivaro.account.action.LOGIN";

    public static void addAccount(Context context, String name, String password) {
        AccountManager.get(context).addAccountExplicitly(new Account(name, "com.mivaro"),
                Base64.encodeToString(password.getBytes(), Base64.NO_WRAP), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.mivaro");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String name = accounts[0].name;
        String password = new String(Base64.decode(AccountManager.get(this).getPassword(accounts[0]), Base64.DEFAULT));
        Intent request = getIntent();
        new Thread(() -> {
            Intent answer = signIn(request, name, password);
            runOnUiThread(() -> {
                setResult(RESULT_OK, answer);
                finish();
            });
        }).start();
    }

    @SuppressWarnings("unchecked")
    private static Intent signIn(Intent request, String name, String password) {
        String url = "";
        String idParam = "logonId";
        String passwordParam = "logonPassword";
        for (SNUrlMaker part : (List<SNUrlMaker>) request.getSerializableExtra("server_url")) {
            if ("servlet".equals(part.getName())) {
                url = part.getValue();
            } else if ("logonId".equals(part.getName())) {
                idParam = part.getValue();
            } else if ("logonPassword".equals(part.getName())) {
                passwordParam = part.getValue();
            }
        }
        Intent answer = new Intent();
        try {
            url += idParam + "=" + name + "&";
            if (request.getBooleanExtra("pbe_encrypt_type", false)) {
                url += "data=" + PBECoder.byte2hex(PBECoder.encrypt((passwordParam + "=" + password).getBytes(),
                        "PBE_PASSWORD_PLACEHOLDER", PBECoder.salt));
            } else {
                url += passwordParam + "=" + password;
            }
            DefaultHttpClient client = new DefaultHttpClient();
            String body = EntityUtils.toString(client.execute(request.getIntExtra("request_type", 1) == 2
                    ? new HttpGet(url) : new HttpPost(url)).getEntity(), "UTF-8");
            answer.putExtra("isLoginSuccess", "0".equals(new JSONObject(body).optString("result")));
            answer.putExtra("request_result", body);
            answer.putExtra("isAutoLogin", true);
            answer.putExtra("cookie_store", (Serializable) client.getCookieStore());
        } catch (Exception e) {
            answer.putExtra("isLoginSuccess", false);
        }
        return answer;
    }
}
