/*
 * Front end for the account HTTP requests. It keeps shared settings (method, progress display,
 * proxy and a custom dialog listener), and for each call it builds a new AccountRequestTask of a
 * fixed request type and runs it with the given URI. The three-argument startRequest sends type 3,
 * the saveCookies overload sends type 1, and startRequestWithCookies sends type 2, which can be
 * withheld while a trusted app is running. Only the latest task is kept.
 */
package com.mivaro.accountmanager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Handler;

import com.mivaro.accountmanager.callback.DialogCallback;
import com.mivaro.accountmanager.callback.RequestResultListener;
import com.mivaro.accountmanager.model.TrustedPackages;

import java.net.URI;
import java.util.List;

import org.apache.http.client.CookieStore;

/**
 * 用户请求管理类
 * 
 */
public class AccountRequester {

    //请求方法（2为GET，其余为POST）
    private int requestMethod = 1;

    /**
     * Replaced by each start call, so setListener reaches only the most recent task.
     */
    private AccountRequestTask task;

    //是否显示进度
    private boolean showProgress = true;

    private Context context;

    private DialogCallback listener;

    private boolean useProxy = false;

    /**
     * showProgress and useProxy are passed to every task this creates.
     */
    public AccountRequester(Context context, int requestMethod, boolean showProgress, boolean useProxy) {
        this.context = context;
        this.requestMethod = requestMethod;
        this.showProgress = showProgress;
        this.useProxy = useProxy;
    }

    /**
     * 设置自定义对话框的监听
     * 
     */
    public void setListener(DialogCallback listener) {
        this.listener = listener;
        // A custom dialog turns off the built-in progress dialog for later tasks; a task already
        // built keeps its flag, but its showDialog and dismissDialog prefer the listener anyway.
        showProgress = false;
        if (task != null) {
            task.setListener(listener);
        }
    }

    /**
     * 向服务器发送账户请求
     * 
     * @param uri
     *            http请求的绝对地址
     * @param callback
     *            请求结果的回调
     * @param handler
     *            请求结果的消息处理
     */
    public void startRequest(RequestResultListener callback, URI uri, Handler handler) {
        // Type 3 request, with no cookies sent or saved.
        task = new AccountRequestTask(context, callback, 3, handler, requestMethod,
                showProgress, useProxy);
        // 自定义的对话框
        if (listener != null) {
            task.setListener(listener);
        }
        task.execute(new URI[] { uri });
    }

    /**
     * 向服务器发送账户请求
     * 
     * @param uri
     *            http请求的绝对地址
     * @param callback
     *            请求结果的回调
     * @param handler
     *            请求结果的消息处理
     */
    public void startRequest(RequestResultListener callback, URI uri, Handler handler, boolean saveCookies) {
        // Type 1 request; with saveCookies true, a 200 reply persists the client's cookies.
        task = new AccountRequestTask(context, callback, 1, handler, requestMethod, showProgress,
                useProxy, saveCookies);
        // 自定义的对话框
        if (listener != null) {
            task.setListener(listener);
        }
        task.execute(new URI[] { uri });
    }

    /**
     * 向服务器发送账户请求
     * 
     * @param uri
     *            http请求的绝对地址
     * @param callback
     *            请求结果的回调
     * @param handler
     *            请求结果的消息处理
     */
    public boolean startRequestWithCookies(RequestResultListener callback, URI uri, Handler handler, CookieStore cookies) {
        // No running-app check and no service binding, so the request always starts and this
        // returns false.
        return startRequestWithCookies(callback, uri, handler, cookies, false, false);
    }

    /**
     * 向服务器发送账户请求
     * 
     * @param uri
     *            http请求的绝对地址
     * @param callback
     *            请求结果的回调
     * @param handler
     *            请求结果的消息处理
     * @param bindServiceOnSuccess
     *            请求成功后是否绑定账户服务
     */
    public boolean startRequestWithCookies(RequestResultListener callback, URI uri, Handler handler,
            CookieStore cookies, boolean needCheckRunningApp, boolean bindServiceOnSuccess) {
        boolean isTrustedAppRunning = false;
        // With the check on, the request is sent only if no running task (up to 20 are read) from
        // another package has a base activity whose package is in TrustedPackages.packages. If a
        // trusted package is found, no task starts and true comes back, so the caller knows
        // nothing was sent.
        if (needCheckRunningApp) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // 获取当前运行的任务（最多20个）
            List<RunningTaskInfo> runningTasks = manager.getRunningTasks(20);
            for (RunningTaskInfo runningTaskInfo : runningTasks) {
                // 跳过自己的应用
                if (!runningTaskInfo.baseActivity.getPackageName().equals(context.getPackageName())) {
                    for (String packageName : TrustedPackages.packages) {
                        if (packageName.equals(runningTaskInfo.baseActivity.getPackageName())) {
                            isTrustedAppRunning = true;
                            // break leaves only the inner loop; the outer loop keeps scanning, but
                            // the flag never goes back to false.
                            break;
                        }
                    }
                }
            }

            // 列表中的应用都不在运行时才发送请求
            if (!isTrustedAppRunning) {
                task = new AccountRequestTask(context, callback, 2, handler, requestMethod,
                        showProgress, useProxy, false, cookies, bindServiceOnSuccess);
                // 自定义的对话框
                if (listener != null) {
                    task.setListener(listener);
                }
                task.execute(new URI[] { uri });
            }
        } else {
            task = new AccountRequestTask(context, callback, 2, handler, requestMethod,
                    showProgress, useProxy, false, cookies, bindServiceOnSuccess);
            // 自定义的对话框
            if (listener != null) {
                task.setListener(listener);
            }
            task.execute(new URI[] { uri });
        }

        // True exactly when the request was withheld.
        return isTrustedAppRunning;
    }

}
