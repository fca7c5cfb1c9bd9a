/*
 * Runs the cloud-sync account login and logout round trip. It builds or receives a sync-login URL,
 * sends it through an AsyncTask GET or the account library's requester, parses the JSON reply, and
 * writes the session into SyncSettings and preferences. startLogin is the entry point: it records
 * the login and auto-login modes in fields that every later callback reads, then sends manual
 * login to asyncGetServerData and auto-login or logout to netWithServerBySNAccount. Outcomes go to
 * toastHandler as numeric codes that become toasts or dialog dismissal, or as code 49 to the
 * caller's handler set by setHandler.
 */
package com.sn.cloudsync.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.common.SyncSettings;
import com.mivaro.accountmanager.AccountRequester;
import com.mivaro.accountmanager.AccountUtils;
import com.mivaro.accountmanager.callback.DialogCallback;
import com.mivaro.accountmanager.callback.RequestResultListener;
import com.mivaro.accountmanager.util.HttpClientUtils;
import com.mivaro.accountmanager.model.SNUrlMaker;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTool
{
    /**
     * Request code used by startActivityForLogin, so the calling activity can match the result in
     * onActivityResult.
     */
    public static final int START_SNACCOUNT_LOGIN_RESULT = 2371;

    /**
     * Static, so the login id is shared by every LoginTool instance. It is set by
     * setUserNameAndPassword or buildAutoLoginUri and later used as the nickname fallback and for
     * compareAuthority.
     */
    private static String loginId;

    /**
     * Static and shared by all instances. Both doLogin and parserLoginSubData call it after a
     * successful login reply.
     */
    private static HasLoginedCompleteListener mHasLoginedCompleteListener = null;

    /**
     * Stored through GlobalTool.saveIsAutoLogin only on the parserLoginSubData path; doLogin
     * always stores true instead.
     */
    private boolean mIsSelectAutoLogin;

    private String mPassword;

    boolean mIsAutoLogin = false;

    Context mContext = null;

    private Activity mActivity = null;

    Handler mHandler = null;

    /**
     * True for a login request and false for logout. The dialog helpers do nothing while it is
     * false, and parserLoginData uses it to choose between login and logout parsing.
     */
    private boolean mIsLogin = true;

    /**
     * Latch so that codes 19, 20 and 21 produce at most one network toast per startLogin call.
     * startLogin resets it to false.
     */
    boolean mIsNetworkToast = false;

    private Dialog progressDialog = null;
    
    /**
     * When set, netWithServerBySNAccount shows and dismisses the progress dialog even during
     * auto-login.
     */
    boolean isNeedShowDialog = false;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * this LoginTool, so its toasts run on that thread. Each message code maps to one toast or
     * action below.
     */
    Handler toastHandler = new Handler()
    {
        @Override
        public void handleMessage(Message toastMsg)
        {
            super.handleMessage(toastMsg);
            switch (toastMsg.what)
            {
                // Codes 37, 38, 68, 69 and 71 are produced by the errorCode mapping in doLogin and
                // parserLoginSubData. For example, errorCode "2001" is sent as 68 and shows
                // login_username_error1.
                case 38:
                    MyToast.makeText(mContext, R.string.login_username_error, Toast.LENGTH_SHORT).show();
                    break;
                case 68:
                    MyToast.makeText(mContext, R.string.login_username_error1, Toast.LENGTH_SHORT).show();
                    break;
                case 69:
                    MyToast.makeText(mContext, R.string.login_too_rapid, Toast.LENGTH_SHORT).show();
                    break;
                case 71:
                    MyToast.makeText(mContext, R.string.login_username_error2, Toast.LENGTH_SHORT).show();
                    break;
                case 37:
                    MyToast.makeText(mContext, R.string.login_password_error, Toast.LENGTH_SHORT).show();
                    break;
                // Sent by parserLoginData after a "Please wait" reply, so the dialog closes after
                // the failure toast.
                case 41:
                    dismissProgressDialog();
                    break;
                // Codes 19, 20 and 21 share one pattern: only the first of them since startLogin
                // shows a toast, and the dialog is closed only outside auto-login, where it was
                // opened.
                case 19:
                    GlobalTool.printLog("test1");
                    if (!mIsNetworkToast)
                    {
                        GlobalTool.printLog("test2");
                        mIsNetworkToast = true;
                        if (!mIsAutoLogin)
                        {
                            dismissProgressDialog();
                        }
                        MyToast.makeText(mContext, R.string.server_not_response, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 20:
                    if (!mIsNetworkToast)
                    {
                        mIsNetworkToast = true;
                        if (!mIsAutoLogin)
                        {
                            dismissProgressDialog();
                        }
                        MyToast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 21:
                    GlobalTool.printLog("test4");
                    if (!mIsNetworkToast)
                    {
                        mIsNetworkToast = true;
                        if (!mIsAutoLogin)
                        {
                            dismissProgressDialog();
                        }
                        MyToast.makeText(mContext, R.string.server_response_failure, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 39:
                    MyToast.makeText(mContext, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    break;

                case 40:
                    MyToast.makeText(mContext, R.string.login_success, Toast.LENGTH_SHORT).show();
                    break;

                // Code 48 carries its text in msg.obj; parserLogoutSubData uses it to show the
                // server's "msg" field.
                case 48:
                    MyToast.makeText(mContext, (CharSequence) toastMsg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * With an Activity, mActivity is set, so a manual login can finish that activity and the
     * progress dialog is built from it.
     */
    public LoginTool(Activity activity)
    {
        mActivity = activity;
        mContext = mActivity;
    }

    /**
     * With only a Context, mActivity stays null and parserLoginSubData skips finishing an
     * activity.
     */
    public LoginTool(Context context)
    {
        mContext = context;
    }

    /**
     * Used only by startLogin for a manual login, so mIsAutoLogin is false here and the dialog is
     * always shown and dismissed around the request.
     */
    private void asyncGetServerData(String uri)
    {
        AsyncTask<String, String, String> request = new AsyncTask<String, String, String>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                if (!mIsAutoLogin)
                {
                    showLoadingProgressDialog();
                }
            }

            // Runs off the main thread. It returns null when no URL is passed, which
            // parserLoginData reports as code 21.
            @Override
            protected String doInBackground(final String... params)
            {
                String json = null;
                if (params != null && params.length > 0)
                {
                    json = NetworkTool.smallDataSyncGet(toastHandler, params[0], mContext, true);
                    Log.d("pim", "doInBackground loginId == " + params[0]);
                }

                return json;
            }

            // AsyncTask runs this on the main thread. The dialog is closed before parsing so a
            // success or error toast does not appear under it.
            @Override
            protected void onPostExecute(final String jsonResult)
            {
                super.onPostExecute(jsonResult);
                if (!mIsAutoLogin)
                {
                    dismissProgressDialog();
                }
                parserLoginData(jsonResult);
            }
        };

        request.execute(uri);
    }

    /**
     * Sets up an UpdateManager with the given version, download URL and force flag, then starts
     * it.
     */
    public static void autoUpdate(Activity target, boolean isForceUpdate, String versionCode, String downloadUrl)
    {
        UpdateManager updateManager = new UpdateManager(target);
        updateManager.setForceUpdate(isForceUpdate);
        updateManager.setVersionCode(versionCode);
        updateManager.setDownloadURL(downloadUrl);

        updateManager.startUpdate(true, null);
    }

    /**
     * Does nothing in logout mode or before showProgressDialog has created the dialog.
     */
    final void dismissProgressDialog()
    {
        if (mIsLogin && progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Static login-result handler for the account-requester path. A result of "0" means success:
     * the "data" object is copied into SyncSettings and the auto-login preference is saved as the
     * isAutoLogin argument. Any other result is mapped from errorCode to a toast code sent to
     * handler. A JSONException during the success branch skips setLoggedIn(true), but the listener
     * and message 49 still fire.
     */
    public static void doLogin(Context context, String result, String postResponse, boolean isAutoLogin,
            Handler handler)
    {
        if ("0".equals(result))
        {
            try
            {
                JSONObject jObject = new JSONObject(postResponse);
                JSONObject jsonObject = jObject.getJSONObject("data");
                if (jsonObject != null)
                {
                    String smsCount = jsonObject.getString("smsCount");
                    String picCount = jsonObject.getString("picCount");
                    String contactCount = jsonObject.getString("contactCount");
                    String callCount = jsonObject.getString("callCount");
                    String userId = jsonObject.getString("userId");
                    String sessionKey = jsonObject.getString("sessionKey");
                    String nickName = jsonObject.getString("nickName");
                    if (!TextUtils.isEmpty(nickName))
                    {
                        SyncSettings.setUserName(nickName);
                    }
                    else
                    {
                        // Without a nickname, the user name falls back to GlobalTool's stored
                        // name, then to the account library's account name.
                        String username = GlobalTool.getUseName(context);
                        // 获取不到就用登录账号
                        if (username == null)
                        {
                            username = AccountUtils.getAccountName(context);
                        }
                        SyncSettings.setUserName(username);
                    }
                    GlobalTool.saveIsAutoLogin(context, isAutoLogin);

                    SyncSettings.setUserId(userId);

                    GlobalTool.printLog("sessionKey received");
                    SyncSettings.setSessionKey(sessionKey);

                    // Each non-empty count is passed to Integer.parseInt, so the server must send
                    // decimal integer strings. Empty strings leave the stored count unchanged.
                    if (!TextUtils.isEmpty(contactCount))
                    {
                        SyncSettings.setCloudContactCount(Integer.parseInt(contactCount));
                    }
                    if (!TextUtils.isEmpty(smsCount))
                    {
                        SyncSettings.setCloudSmsCount(Integer.parseInt(smsCount));
                    }

                    if (!TextUtils.isEmpty(picCount))
                    {
                        SyncSettings.setCloudPhotoCount(Integer.parseInt(picCount));
                    }
                    if (!TextUtils.isEmpty(callCount))
                    {
                        SyncSettings.setTotalCount(Integer.parseInt(callCount));
                    }
                }
                else
                {
                    GlobalTool.printLog("jsonObject is null");
                }
                SyncSettings.setLoggedIn(true);
            }
            catch (JSONException e)
            {
                GlobalTool.printLogE(e.toString());
            }
            if (mHasLoginedCompleteListener != null)
            {
                mHasLoginedCompleteListener.hasLoginComplete();
            }
            if (handler != null)
            {
                // Code 49 is the success signal to the caller's handler. netWithServerBySNAccount
                // passes mHandler here only when the result is "0".
                handler.sendEmptyMessage(49);
            }
        }
        else if (handler != null)
        {
            try
            {
                JSONObject jObject = new JSONObject(postResponse);
                String errorCode = jObject.getString("errorCode");
                // Same errorCode-to-toast mapping as parserLoginSubData. For example, "2020" gives
                // 37 (password error), "2000" gives 38, and an unlisted code such as "9999" gives
                // 21 (server_response_failure).
                if ("2030".equals(errorCode) || "2020".equals(errorCode))
                {
                    handler.sendEmptyMessage(37);
                }
                else if ("2010".equals(errorCode) || "2000".equals(errorCode))
                {
                    handler.sendEmptyMessage(38);
                }
                else if ("2001".equals(errorCode))
                {
                    handler.sendEmptyMessage(68);
                }
                else if ("2110".equals(errorCode))
                {
                    handler.sendEmptyMessage(71);
                }
                else if ("2300".equals(errorCode))
                {
                    handler.sendEmptyMessage(69);
                }
                else
                {
                    handler.sendEmptyMessage(21);
                }
            }
            catch (JSONException e)
            {
                GlobalTool.printLogE(e.toString());
            }
        }
    }

    /**
     * Sends uri through the account library's AccountRequester. In login mode the JSON reply goes
     * to the static doLogin. In logout mode it goes out with the stored cookie store and is parsed
     * by parserLoginData, which sends it to parserLogoutSubData because mIsLogin is false.
     */
    private void netWithServerBySNAccount(String uri)
    {
        AccountRequester requester = new AccountRequester(mContext, 2, true, false);
        requester.setListener(new DialogCallback()
        {
            @Override
            public void onCustomDialogDismiss()
            {
                // The requester's own dialog events drive our progress dialog, except in a silent
                // auto-login where isNeedShowDialog is false.
                if (!mIsAutoLogin || isNeedShowDialog)
                {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onCustomDialogShow()
            {
                if (!mIsAutoLogin || isNeedShowDialog)
                {
                    showLoadingProgressDialog();
                }
            }

        });
        if (mIsLogin)
        {
            requester.startRequest(new RequestResultListener()
            {
                @Override
                public void dealWithRequestResult(JSONObject content, int requestType)
                {
                    // The cookies from this login request are handed to NetworkTool before the
                    // reply is processed.
                    NetworkTool.setCookieFromStartLogin(HttpClientUtils.getHttpClient(), requestType);

                    // A missing "result" key leaves "-1", which doLogin treats as a failure and
                    // looks up "errorCode".
                    String result = "-1";
                    try
                    {
                        result = content.getString("result");
                    }
                    catch (JSONException e)
                    {
                        GlobalTool.printLogE(e.toString());
                    }
                    // Success goes to the caller's mHandler as code 49, and failures go to
                    // toastHandler so they show up as toasts. The literal true makes doLogin save
                    // auto-login as enabled.
                    LoginTool.doLogin(mContext, result, content.toString(), true, "0".equals(result) ? mHandler : toastHandler);
                    if ("0".equals(result))
                    {
                        // the sync header's credential, as the other auto log-in path keeps it
                        saveCredData(SyncSettings.getUserId());
                    }
                }
            }, URI.create(uri), toastHandler, true);
        }
        else
        {
            // Logout first turns off the "is_auto_login" preference, so auto-login is not tried
            // again.
            ModifySharedPreference.commitBooleanSharedPreferences(mContext, "global", "is_auto_login", false);
            requester.startRequestWithCookies(new RequestResultListener()
            {
                @Override
                public void dealWithRequestResult(JSONObject content, int requestType)
                {
                    NetworkTool.setCookieFromStartLogin(HttpClientUtils.getHttpClient(), requestType);
                    parserLoginData(content.toString());
                }

            }, URI.create(uri), toastHandler, SyncSettings.getCookieStore());
        }
    }

    /**
     * Entry point for raw reply text from both paths. An empty reply sends 21. A body containing
     * "Please wait" sends 21 then 41. A body without the text "result" is ignored with no
     * feedback. Otherwise the "result" value goes to login or logout parsing according to
     * mIsLogin.
     */
    final void parserLoginData(String serverData)
    {
        GlobalTool.printLog(serverData);
        String result = "";
        if (!TextUtils.isEmpty(serverData))
        {
            if (serverData.contains("Please wait"))
            {
                GlobalTool.printLog("exception8");
                toastHandler.sendEmptyMessage(21);
                toastHandler.sendEmptyMessage(41);
            }
            else
            {
                // JSON errors here, including a missing "data" or "errorCode" thrown from the
                // sub-parsers, are only logged, so the user sees no toast.
                if (serverData.contains("result"))
                {
                    try
                    {
                        JSONObject allJsonObject = new JSONObject(serverData);
                        if (allJsonObject != null)
                        {
                            result = allJsonObject.getString("result");
                            GlobalTool.printLog("result == " + result);
                            if (mIsLogin)
                            {
                                parserLoginSubData(result, allJsonObject);
                            }
                            else
                            {
                                parserLogoutSubData(result, allJsonObject);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        GlobalTool.printLogE(" ExceptionFileName : "
                                + Thread.currentThread().getStackTrace()[2].getFileName());
                        GlobalTool.printLogE(" ExceptionLineNum : "
                                + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
            }
        }
        else
        {
            GlobalTool.printLog("logintool serverData is null");
            GlobalTool.printLog("exception9");
            toastHandler.sendEmptyMessage(21);
        }

    }

    /**
     * Instance version of doLogin's success and error handling, used by asyncGetServerData and the
     * logout requester path. It differs in saving the nickname, falling back to loginId, and
     * storing mIsSelectAutoLogin. A manual login ends with toast 40 and finishes the activity; an
     * auto-login sends 49 to mHandler instead.
     */
    private void parserLoginSubData(String result, JSONObject allJsonObject) throws JSONException
    {
        if ("0".equals(result))
        {
            String smsCount;
            String picCount;
            String contactCount;
            String callCount;
            String userId;
            String sessionKey;
            String nickName;
            JSONObject jsonObject = allJsonObject.getJSONObject("data");
            if (jsonObject != null)
            {
                smsCount = jsonObject.getString("smsCount");
                picCount = jsonObject.getString("picCount");
                contactCount = jsonObject.getString("contactCount");
                callCount = jsonObject.getString("callCount");
                userId = jsonObject.getString("userId");
                sessionKey = jsonObject.getString("sessionKey");
                nickName = jsonObject.getString("nickName");

                // The nickname or loginId goes both into SyncSettings and into GlobalTool's saved
                // nickname info.
                if (!TextUtils.isEmpty(nickName))
                {
                    SyncSettings.setUserName(nickName);
                    GlobalTool.saveNickNameInfo(mContext, nickName);
                }
                else
                {
                    SyncSettings.setUserName(loginId);
                    GlobalTool.saveNickNameInfo(mContext, loginId);
                }

                SyncSettings.setUserId(userId);

                GlobalTool.saveIsAutoLogin(mContext, mIsSelectAutoLogin);
                // A manual login passes the typed credentials and the new userId to
                // compareAuthority. An auto-login stores the userId:password credential instead,
                // so mPassword must have been set beforehand.
                if (!mIsAutoLogin)
                {
                    GlobalTool.compareAuthority(mContext, userId, loginId, mPassword, mIsSelectAutoLogin);
                }
                else
                {
                    saveCredData(userId);
                }

                GlobalTool.printLog("sessionKey received");
                SyncSettings.setSessionKey(sessionKey);

                if (!TextUtils.isEmpty(contactCount))
                {
                    SyncSettings.setCloudContactCount(Integer.parseInt(contactCount));
                }
                if (!TextUtils.isEmpty(smsCount))
                {
                    SyncSettings.setCloudSmsCount(Integer.parseInt(smsCount));
                }

                if (!TextUtils.isEmpty(picCount))
                {
                    SyncSettings.setCloudPhotoCount(Integer.parseInt(picCount));
                }
                if (!TextUtils.isEmpty(callCount))
                {
                    SyncSettings.setTotalCount(Integer.parseInt(callCount));
                }
            }
            else
            {
                GlobalTool.printLog("jsonObject is null");
            }
            // Set whether or not "data" was read, so a "0" result always marks the session logged
            // in here.
            SyncSettings.setLoggedIn(true);
            if (mHasLoginedCompleteListener != null)
            {
                mHasLoginedCompleteListener.hasLoginComplete();
            }
            if (!mIsAutoLogin)
            {
                toastHandler.sendEmptyMessage(40);
                if (mActivity != null)
                {
                    mActivity.finish();
                }
            }
            else
            {
                if (mHandler != null)
                {
                    mHandler.sendEmptyMessage(49);
                }
            }
        }
        else
        {
            String errorCode = allJsonObject.getString("errorCode");
            if ("2030".equals(errorCode) || "2020".equals(errorCode))
            {
                toastHandler.sendEmptyMessage(37);
            }
            else if ("2010".equals(errorCode) || "2000".equals(errorCode))
            {
                toastHandler.sendEmptyMessage(38);
            }
            else if ("2001".equals(errorCode))
            {
                toastHandler.sendEmptyMessage(68);
            }
            else if ("2110".equals(errorCode))
            {
                toastHandler.sendEmptyMessage(71);
            }
            else if ("2300".equals(errorCode))
            {
                toastHandler.sendEmptyMessage(69);
            }
            else
            {
                toastHandler.sendEmptyMessage(21);
            }
        }
    }

    /**
     * Only failures produce feedback: the server's "msg" text is shown through code 48, and a
     * successful logout shows nothing.
     */
    private void parserLogoutSubData(String result, JSONObject allJsonObject) throws JSONException
    {
        if (!"0".equals(result))
        {
            String msg = allJsonObject.getString("msg");
            Message msgNet = new Message();
            msgNet.what = 48;
            msgNet.obj = msg;
            toastHandler.sendMessage(msgNet);
        }
    }

    /**
     * 自动登录和自动登录的情况下，对用户名密码进行编码
     * @param userId 云商用户名
     */
    private void saveCredData(String userId)
    {
        // Writes only when "encrypt_user" is empty, so an existing credential is never
        // overwritten.
        String loginData = ModifySharedPreference.getPreferencesStringValue(mContext, "global", "encrypt_user");
        if (TextUtils.isEmpty(loginData))
        {
            // A null mPassword becomes the literal text "null" through string concatenation. For
            // example, userId "u1" and password "p" give "u1:p", stored as Base64 "dTE6cA==".
            String inputString = userId + ":" + mPassword;
            if (!TextUtils.isEmpty(inputString))
            {
                String onlineLoginData = Base64.encodeToString(inputString.getBytes(), Base64.DEFAULT);
                ModifySharedPreference.commitStringSharedPreferences(mContext, "global", "encrypt_user",
                        onlineLoginData);
            }
            else
            {
                GlobalTool.printLog("LoginTool inputString is null");
            }
        }
        else
        {
            GlobalTool.printLog("LoginTool credData is null");
        }
    }

    /**
     * Builds the auto-login URL from stored credentials and, as a side effect, sets loginId and
     * mPassword for later saveCredData or compareAuthority. It returns null when neither source
     * has credentials, and startLogin then skips the request.
     */
    private String buildAutoLoginUri()
    {
        String uri = null;

        String address = ModifySharedPreference.getPreferencesStringValue(mContext, "global", "address");
        address = GlobalTool.getPreHTTP(mContext) + address;
        // The account library's logged-in account takes priority over the "login_data" preference.
        if (AccountUtils.isLoggedIn(mContext))
        {
            String user = AccountUtils.getAccountName(mContext);
            String password = AccountUtils.getAccountPassword(mContext);
            loginId = user;
            mPassword = password;
            
            // 自动登录使用的是 logonPassword 参数
            StringBuilder builder = new StringBuilder();
            // The password and client fields are PBE-encrypted with PBECoder and hex-encoded into
            // the data parameter, so they do not appear in plain text in the URL.
            builder.append("logonPassword=").append(password).append("&client=android&version=")
                    .append(GlobalTool.getCurrentVersionCode(mContext)).append("&appType=loudsync&channel=appStore");
            String data = "";
            try
            {
                // If encryption throws, data stays empty and the URL is still sent, with an empty
                // data parameter.
                data = PBECoder.byte2hex(PBECoder.encrypt(builder.toString().getBytes(), "PBE_PASSWORD_PLACEHOLDER",
                        PBECoder.salt));
            }
            catch (Exception e)
            {
            }

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(address).append("/cloud-api/user/synclogin").append("?loginid=");
            uriBuilder.append(user).append("&dcode=").append(GlobalTool.getDeviceId(mContext))
                    .append("&platform=Androidsync");
            uriBuilder.append("&sysVersion=").append(android.os.Build.VERSION.RELEASE).append("&versionCode=");
            uriBuilder.append(GlobalTool.getCurrentVersionName(mContext)).append("&data=").append(data)
                    .append("&logonType=2");

            uriBuilder.append("&mobilePattern=").append(GlobalTool.getPhoneModel());
            uriBuilder.append("&mobileClientVersion=").append(GlobalTool.getCurrentVersionName(mContext));
            uriBuilder.append("&mobileSystemVersion=").append(android.os.Build.VERSION.RELEASE);
            uri = uriBuilder.toString();
        }
        else
        {
            String credData = ModifySharedPreference.getPreferencesStringValue(mContext, "global", "login_data");
            if (!TextUtils.isEmpty(credData))
            {
                HashMap<String, String> hData = GlobalTool.decodeCredData(credData);
                if (hData != null && !hData.isEmpty())
                {
                    // Only the first map entry is used because of the break. With several entries,
                    // which one comes first depends on HashMap iteration order.
                    for (Map.Entry<String, String> entry : hData.entrySet())
                    {
                        String username = entry.getKey();
                        String password = entry.getValue();

                        StringBuilder builder = new StringBuilder();
                        builder.append("logonPassword=").append(password).append("&client=android&version=")
                                .append(GlobalTool.getCurrentVersionCode(mContext))
                                .append("&appType=loudsync&channel=appStore");
                        String data = "";
                        try
                        {
                            data = PBECoder.byte2hex(PBECoder.encrypt(builder.toString().getBytes(),
                                    "PBE_PASSWORD_PLACEHOLDER", PBECoder.salt));
                        }
                        catch (Exception e)
                        {
                        }

                        StringBuilder uriBuilder = new StringBuilder();
                        uriBuilder.append(address).append("/cloud-api/user/synclogin").append("?loginid=");
                        uriBuilder.append(username).append("&dcode=").append(GlobalTool.getDeviceId(mContext))
                                .append("&platform=Androidsync");
                        uriBuilder.append("&sysVersion=").append(android.os.Build.VERSION.RELEASE)
                                .append("&versionCode=");
                        uriBuilder.append(GlobalTool.getCurrentVersionName(mContext)).append("&data=").append(data)
                                .append("&logonType=2");

                        uriBuilder.append("&mobilePattern=").append(GlobalTool.getPhoneModel());
                        uriBuilder.append("&mobileClientVersion=").append(GlobalTool.getCurrentVersionName(mContext));
                        uriBuilder.append("&mobileSystemVersion=").append(android.os.Build.VERSION.RELEASE);
                        uri = uriBuilder.toString();

                        loginId = username;
                        mPassword = password;

                        break;
                    }
                }
            }
            else
            {
                GlobalTool.printLog("credData is null");
            }

        }
        // Null when "login_data" is empty or decodes to an empty or null map.
        return uri;
    }

    /**
     * Static, so the listener set here is notified for logins made through any instance.
     */
    public static void setHasLoginedListener(HasLoginedCompleteListener listener)
    {
        mHasLoginedCompleteListener = listener;
    }

    /**
     * Progress is shown only for login, never for logout.
     */
    final void showLoadingProgressDialog()
    {
        if (mIsLogin)
        {
            showProgressDialog(mContext.getResources().getString(R.string.loginning));
        }
    }

    private void showProgressDialog(String confirmText)
    {
        // The dialog is created once and reused on later calls. It is inflated from mContext but
        // parented to mActivity.
        if (progressDialog == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.progress_dialog, null);
            progressDialog = DialogUtils.createWideDialog(mActivity, view);
        }
    }

    /**
     * Starts the account library's login activity through an implicit intent. The servlet URL
     * carries device and version fields but no loginid or data, and the SNUrlMaker entries name
     * the "loginid" and "logonPassword" parameters. The result arrives with request code 2371.
     */
    public static void startActivityForLogin(Activity activity)
    {
        String address = ModifySharedPreference.getPreferencesStringValue(activity, "global", "address");
        address = GlobalTool.getPreHTTP(activity) + address;
        Intent intent = new Intent("com.mivaro.account.action.LOGIN");
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append(address).append("/cloud-api/user/synclogin").append("?dcode=");
        uriBuilder.append(GlobalTool.getDeviceId(activity)).append("&platform=Androidsync");
        uriBuilder.append("&sysVersion=").append(android.os.Build.VERSION.RELEASE).append("&versionCode=");
        uriBuilder.append(GlobalTool.getCurrentVersionName(activity)).append("&logonType=2");
        uriBuilder.append("&mobilePattern=").append(GlobalTool.getPhoneModel());
        uriBuilder.append("&mobileClientVersion=").append(GlobalTool.getCurrentVersionName(activity));
        uriBuilder.append("&mobileSystemVersion=").append(android.os.Build.VERSION.RELEASE).append("&");
        ArrayList<SNUrlMaker> maker = new ArrayList<SNUrlMaker>();
        maker.add(new SNUrlMaker("servlet", uriBuilder.toString()));
        maker.add(new SNUrlMaker("logonId", "loginid"));
        maker.add(new SNUrlMaker("logonPassword", "logonPassword"));
        intent.putExtra("server_url", maker);
        intent.putExtra("request_type", 2);
        intent.putExtra("encrypt_type", false);
        intent.putExtra("pbe_encrypt_type", true);
        activity.startActivityForResult(intent, START_SNACCOUNT_LOGIN_RESULT);
    }

    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }

    public void setIsSelectAutoLogin(boolean isSelectAutoLogin)
    {
        mIsSelectAutoLogin = isSelectAutoLogin;
    }

    public void setNeedShowDialog(boolean need)
    {
        isNeedShowDialog = need;
    }
    
    /**
     * Must be called before a manual startLogin, since parserLoginSubData uses these values.
     * loginId is static, so this also changes it for other instances.
     */
    public void setUserNameAndPassword(String username, String password)
    {
        loginId = username;
        mPassword = password;
    }

    /**
     * Sets the mode fields that every later callback reads, so it must run before any reply
     * arrives. For auto-login, the uri argument is replaced by buildAutoLoginUri. Routing:
     * auto-login or logout goes through netWithServerBySNAccount, and a plain manual login goes
     * through asyncGetServerData.
     */
    public void startLogin(boolean isLogin, boolean isAutoLogin, String uri)
    {
        mIsAutoLogin = isAutoLogin;
        mIsLogin = isLogin;

        mIsNetworkToast = false;
        boolean isNetworkAvailable = NetworkTool.isConnect(mContext);

        // On phones where GlobalTool.isMTKPhone is true, the connectivity check is bypassed and
        // the request is always tried.
        boolean isMTKPhone = GlobalTool.isMTKPhone(mContext);
        if (isMTKPhone)
        {
            isNetworkAvailable = true;
        }

        if (isAutoLogin)
        {
            uri = buildAutoLoginUri();
        }

        // Logout clears the user name and id before the request is sent, whatever the server later
        // answers.
        if (!mIsLogin)
        {
            SyncSettings.setUserName(null);
            SyncSettings.setUserId(null);
        }

        if (isNetworkAvailable && !TextUtils.isEmpty(uri))
        {
            if (isAutoLogin || !mIsLogin)
            {
                netWithServerBySNAccount(uri);
            }
            else
            {
                asyncGetServerData(uri);
            }
        }
        else
        {
            // The no_network toast also appears when the network is up but uri is empty. During
            // auto-login both cases fail silently.
            if (!mIsAutoLogin)
            {
                MyToast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implemented by callers that want to know when a login reply with result "0" has been stored;
     * registered through setHasLoginedListener.
     */
    public interface HasLoginedCompleteListener
    {
        void hasLoginComplete();
    }
}
