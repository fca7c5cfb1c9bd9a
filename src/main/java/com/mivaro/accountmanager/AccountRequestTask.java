/*
 * Runs one account HTTP request off the main thread and turns the reply into JSON for the caller.
 * onPreExecute shows a dialog, and doInBackground builds a GET or POST through HttpClientUtils,
 * optionally sending cookies, then parses the body. onPostExecute acts on the JSON by requestType:
 * it posts a code to the Handler, saves the login flag through AccountUtils, or binds the account
 * service. A failure along the way cancels the task, posts an error code and dismisses the dialog,
 * so AsyncTask then skips onPostExecute.
 */
package com.mivaro.accountmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.mivaro.account.aidl.IAccountManagerService;
import com.mivaro.accountmanager.callback.DialogCallback;
import com.mivaro.accountmanager.callback.RequestResultListener;
import com.mivaro.accountmanager.model.TrustedPackages;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息请求
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AccountRequestTask extends AsyncTask {

    // 请求方法（2为GET，其余为POST）
    private int requestMethod;

    // 请求返回结果的回调
    private RequestResultListener callback;

    // Built lazily in showProgressDialog and set back to null in dismissDialog, so a show after a
    // dismiss makes a new dialog.
    private ProgressDialog progressDialog;

    // When set, it takes the place of the progress dialog: showing and dismissing go to it
    // instead.
    private DialogCallback listener;

    private Context context;

    // 请求类型
    private int requestType = -1;

    // 是否显示进度
    private boolean showProgress = false;

    // 是否保存cookie
    private boolean saveCookies = false;

    // dialog显示中
    private boolean dialogShowing = false;

    // Receives the success and error codes through finishRequest; when null, the codes are
    // dropped.
    private Handler handler;

    // Set in executeRequest and read again in parseResponse to save login cookies, so
    // parseResponse must run after executeRequest.
    private DefaultHttpClient httpClient;

    // Passed to HttpClientUtils.createHttpClient.
    private boolean useProxy = false;

    // 请求成功后是否绑定账户服务
    private boolean bindServiceOnSuccess = false;

    // 用户管理的服务连接
    private ServiceConnection serviceConnection = new AccountServiceConnection(this);

    // Cookies to send with the request; null sends none. This is separate from the client's own
    // store, which a login saves.
    private CookieStore cookieStore;

    // Written by AccountServiceConnection when the bound service connects and cleared on
    // disconnect.
    IAccountManagerService accountService;

    public AccountRequestTask(Context context, RequestResultListener callback, int requestType, Handler handler,
            int requestMethod, boolean showProgress, boolean useProxy) {
        // Delegates with saveCookies false.
        this(context, callback, requestType, handler, requestMethod, showProgress, useProxy, false);
    }

    public AccountRequestTask(Context context, RequestResultListener callback, int requestType, Handler handler,
            int requestMethod, boolean showProgress, boolean useProxy, boolean saveCookies) {
        // Delegates with no cookies to send; bindServiceOnSuccess stays false.
        this(context, callback, requestType, handler, requestMethod, showProgress, useProxy, saveCookies, null);
    }

    public AccountRequestTask(Context context, RequestResultListener callback, int requestType, Handler handler,
            int requestMethod, boolean showProgress, boolean useProxy, boolean saveCookies, CookieStore cookieStore) {
        this.context = context;
        this.callback = callback;
        this.requestType = requestType;
        this.handler = handler;
        this.requestMethod = requestMethod;
        this.showProgress = showProgress;
        this.useProxy = useProxy;
        this.saveCookies = saveCookies;
        this.cookieStore = cookieStore;
    }

    public AccountRequestTask(Context context, RequestResultListener callback,
            int requestType, Handler handler, int requestMethod,
            boolean showProgress, boolean useProxy, boolean saveCookies,
            CookieStore cookieStore, boolean bindServiceOnSuccess) {
        this.context = context;
        this.callback = callback;
        this.requestType = requestType;
        this.handler = handler;
        this.requestMethod = requestMethod;
        this.showProgress = showProgress;
        this.useProxy = useProxy;
        this.saveCookies = saveCookies;
        this.cookieStore = cookieStore;
        // AccountRequester uses this form for type 2 requests.
        this.bindServiceOnSuccess = bindServiceOnSuccess;
    }

    /**
     * 请求结果处理
     */
    private String parseResponse(HttpResponse resp) {
        // Returns the body only for a 200 reply; a null response, any other status or a failed
        // read gives null.
        String result = null;
        if (resp != null) {
            if (HttpStatus.SC_OK != resp.getStatusLine().getStatusCode()) {
                // 请求失败
                if (HttpStatus.SC_NOT_FOUND == resp.getStatusLine().getStatusCode()) {
                    // A 404 posts 4194307 and any other non-200 status posts 4194310; both cancel
                    // the task.
                    notifyResult(4194307, true);
                } else {
                    notifyResult(4194310, true);
                    Log.e("wwwwwwwwwwwwwwwwwwwwwwwwwww", "StatusCode = " + resp.getStatusLine().getStatusCode());
                }
            } else {
                if (saveCookies) {
                    // Only a type 1 request persists the client's cookies, and only when there is
                    // at least one.
                    if (1 == requestType) {
                        // 保存用户登录信息（如：cookies）
                        CookieStore cookieStore = httpClient.getCookieStore();
                        if (cookieStore != null && cookieStore.getCookies().size() > 0) {
                            HttpClientUtils.persistCookies(cookieStore);
                        }
                    }
                }

                // A failed body read cancels the task with the code of a failed connection.
                try {
                    // 获取返回结果
                    result = EntityUtils.toString(resp.getEntity());
                } catch (ParseException e) {
                    Log.d("wwwwwwwwwwwwwwwwwwwwwwwwwww", "ParseException = " + e);
                } catch (IOException e) {
                    Log.d("wwwwwwwwwwwwwwwwwwwwwwwwwww", "IOException = " + e);
                    finishRequest(4194305, e, true);
                }
            }
        }
        return result;
    }

    /**
     * 提取json指定键值对的值
     */
    private String getJsonString(JSONObject jsonObj, String fieldKey) {
        // A missing key is logged and gives null, so callers must check for null.
        String ret = null;
        try {
            ret = jsonObj.getString(fieldKey);
        } catch (JSONException e) {
            Log.e("wwwwwwwwwwwwwwwwwwwwwwwwwww", "JSONException = " + e.getMessage());
        }
        return ret;
    }

    /**
     * 提交请求参数
     * 
     */
    private HttpResponse executeRequest(URI requestURI) {
        HttpResponse resp = null;
        // Each request gets a fresh client, kept in the field for parseResponse.
        httpClient = HttpClientUtils.createHttpClient(useProxy, context);
        HttpUriRequest request = null;
        // requestMethod 2 selects GET; any other value, including AccountRequester's default of 1,
        // sends a POST with no body.
        if (2 == requestMethod) {
            request = new HttpGet(requestURI);
        } else {
            request = new HttpPost(requestURI);
        }

        HttpContext localContext = null;
        if (cookieStore != null) {
            // The cookies are sent in two ways: joined into a Cookie header as name=value pairs
            // (cookies a=1 and b=2 give "a=1;b=2;") and placed in the context's cookie store for
            // the client.
            StringBuffer sb = new StringBuffer();
            List<Cookie> cookies = cookieStore.getCookies();
            int size = cookies.size();
            for (int i = 0; i < size; i++) {
                sb.append(cookies.get(i).getName()).append("=").append(cookies.get(i).getValue()).append(";");
            }
            localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            // 设置请求头部的信息
            request.setHeader("Cookie", sb.toString());
        }
        // Every failure cancels through finishRequest and leaves resp null.
        // ClientProtocolException posts 4194306; every other exception posts 4194305.
        try {
            if (localContext != null) {
                resp = httpClient.execute(request, localContext);
            } else {
                resp = httpClient.execute(request);
            }
        } catch (HttpHostConnectException e) {
            finishRequest(4194305, e, true);
        } catch (SocketTimeoutException e) {
            finishRequest(4194305, e, true);
        } catch (ConnectTimeoutException e) {
            finishRequest(4194305, e, true);
        } catch (ClientProtocolException e) {
            finishRequest(4194306, e, true);
        } catch (IOException e) {
            finishRequest(4194305, e, true);
        } catch (Exception e) {
            finishRequest(4194305, e, true);
        }
        return resp;
    }

    // Posts a code without cancelling; handleResult uses it for success codes.
    private void notifyResult(int what) {
        finishRequest(what, null, false);
    }

    // parseResponse uses this form to cancel along with the code.
    private void notifyResult(int what, boolean isCancel) {
        finishRequest(what, null, isCancel);
    }

    /**
     * 请求结束
     */
    private void finishRequest(int what, Exception e, boolean isCancel) {
        // cancel(true) marks the task cancelled, so AsyncTask calls onCancelled instead of
        // onPostExecute; a cancel error is only logged.
        if (isCancel) {
            try {
                this.cancel(true);
            } catch (Exception ex) {
                Log.d("wwwwwwwwwwwwwwwwwwwwwwwwwww", "Exception = " + ex.getMessage());
            }
        }

        if (e != null) {
            Log.d("wwwwwwwwwwwwwwwwwwwwwwwwwww", "e = " + e.getMessage());
        }

        if (handler != null) {
            // A delay of 0 just queues the code on the handler's thread, and the message carries
            // nothing but that code.
            handler.sendEmptyMessageDelayed(what, 0L);
        }
        // Every finish, success or failure, hides the dialog.
        dismissDialog();
    }

    private void showProgressDialog(String dialogMsg) {
        // Does nothing unless showProgress is set and there is a context; AccountRequester clears
        // showProgress once a custom listener is set.
        if (showProgress && context != null) {
            if (progressDialog == null) {
                // 创建进度框
                progressDialog = new ProgressDialog(context);
                // The user cannot cancel it, so it closes only through dismissDialog.
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
            }
            progressDialog.setMessage(dialogMsg);
            progressDialog.show();
            dialogShowing = true;
        }
    }

    /**
     * 显示对话框
     */
    private void showDialog() {
        // A custom listener takes priority over the built-in progress dialog.
        if (listener != null) {
            listener.onCustomDialogShow();
            dialogShowing = true;
        } else {
            showProgressDialog("正在处理，请稍后...");
        }
    }

    /**
     * 执行请求并将返回结果解析为json
     */
    protected JSONObject requestJson(URI... params) {
        // Only the first URI is used; extra URIs are ignored, and an empty array throws.
        HttpResponse httpResponse = executeRequest(params[0]);
        String result = parseResponse(httpResponse);
        // A body that is not valid JSON cancels with 4194308. A null body returns null without
        // another code, since parseResponse has already posted one except after a ParseException.
        if (result != null) {
            try {
                return new JSONObject(result);
            } catch (JSONException e) {
                finishRequest(4194308, e, true);
            }
        }
        return null;
    }

    public void dismissDialog() {
        if (listener != null) {
            // dialogShowing stops a second dismissal. In handleResult, dismissDialog runs first
            // and then notifyResult reaches it again through finishRequest, and that second call
            // does nothing.
            if (dialogShowing) {
                dialogShowing = false;
                listener.onCustomDialogDismiss();
            }
        } else if (progressDialog != null) {
            if (dialogShowing) {
                dialogShowing = false;
                try {
                    progressDialog.dismiss();
                    // Cleared so the next showProgressDialog builds a new dialog.
                    progressDialog = null;
                } catch (Exception e) {
                    Log.d("wwwwwwwwwwwwwwwwwwwwwwwwwww", "e = " + e.getMessage());
                }
            }
        }
    }

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    /**
     * 处理请求结果
     * 
     */
    protected void handleResult(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        // Null JSON means no usable reply, so nothing happens here and the callback is not called.
        if (jsonObject != null) {
            dismissDialog();
            // Each request type reads its own success field and posts its success code only on a
            // match; a value that doesn't match posts nothing, but the callback still gets the
            // JSON.
            switch (requestType) {
            case 1:
                // 登录
                if (jsonObject.has("result")) {
                    String opResult = getJsonString(jsonObject, "result");
                    if (opResult != null && "0".equals(opResult)) {
                        notifyResult(4194311);
                        // 保存当前用户登录账号的状态
                        AccountUtils.saveAccountStatus(context, "account_status", true);
                    }
                } else {
                    String opResult = getJsonString(jsonObject, "errorCode");
                    if (opResult != null && ("".equals(opResult) || "2002".equals(opResult))) {
                        notifyResult(4194311);
                        // 保存当前用户登录账号的状态
                        AccountUtils.saveAccountStatus(context, "account_status", true);
                    }
                }
                break;

            case 2:
                // 退出
                String opResult = getJsonString(jsonObject, "errorCode");
                if (opResult != null && "".equals(opResult)) {
                    // 退出成功后绑定账户服务
                    if (bindServiceOnSuccess) {
                        // Binds through the application context to the service in the first entry
                        // of TrustedPackages.packages; once connected, AccountServiceConnection
                        // stores the interface in accountService and calls register.
                        context.getApplicationContext().bindService(
                                new Intent("com.mivaro.account.services.AccountManager")
                                        .setPackage(TrustedPackages.packages[0]), serviceConnection,
                                Context.BIND_AUTO_CREATE);
                    }

                    notifyResult(4194312);
                    // 保存当前用户的登录状态
                    AccountUtils.saveAccountStatus(context, "account_status", false);
                }
                break;

            case 3:
                // Type 3 also needs an empty errorCode and posts 4194313.
                opResult = getJsonString(jsonObject, "errorCode");
                if (opResult != null && "".equals(opResult)) {
                    notifyResult(4194313);
                }
                break;

            case 4:
                // Types 4 and 5 both need isSuccess "1" and post 4194320 and 4194321 respectively.
                opResult = getJsonString(jsonObject, "isSuccess");
                if (opResult != null && "1".equals(opResult)) {
                    notifyResult(4194320);
                }
                break;

            case 5:
                opResult = getJsonString(jsonObject, "isSuccess");
                if (opResult != null && "1".equals(opResult)) {
                    notifyResult(4194321);
                }
                break;

            default:
                break;
            }

            // Runs for every non-null JSON, after any success code has been posted, whatever the
            // outcome.
            if (callback != null) {
                // UI监听对结果的处理
                callback.dealWithRequestResult(jsonObject, requestType);
            }
        }
    }

    /**
     * http请求
     */
    @Override
    protected Object doInBackground(Object... params) {
        // The cast holds because callers pass a URI array to execute, as AccountRequester does.
        return requestJson((URI[]) params);
    }

    /**
     * 回调
     */
    @Override
    protected void onPostExecute(Object result) {
        // Reached only when nothing cancelled the task; null arrives when no JSON was produced
        // without a cancel.
        handleResult((JSONObject) result);
    }

    /**
     * 显示dialog
     */
    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the background work starts.
        showDialog();
        super.onPreExecute();
    }

}
