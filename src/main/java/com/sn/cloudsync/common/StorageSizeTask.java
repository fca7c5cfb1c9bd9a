/*
 * Runs NetworkTool.smallDataSyncGet off the UI thread. Back on the UI thread, it posts a non-empty
 * reply string to the caller's Handler as message 67, and only logs an empty or null reply.
 * execute must receive a Handler, a String and a Context in that order, or the casts fail.
 */
package com.sn.cloudsync.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.NetworkTool;

public class StorageSizeTask extends AsyncTask<Object, Void, String> {

    private Handler mHandler = null;

    @Override
    protected String doInBackground(Object... params) {
        mHandler = (Handler) params[0];
        return NetworkTool.smallDataSyncGet(
                mHandler,
                (String) params[1],
                (Context) params[2] /* context */
        );
    }

    @Override
    protected void onPostExecute(String jsonStr) {
        super.onPostExecute(jsonStr);
        if (!TextUtils.isEmpty(jsonStr)) {
            Message msg = new Message();
            msg.what = 67;
            msg.obj = jsonStr;
            mHandler.sendMessage(msg);
        } else {
            GlobalTool.printLog("server do not post storage size");
        }
    }

}
