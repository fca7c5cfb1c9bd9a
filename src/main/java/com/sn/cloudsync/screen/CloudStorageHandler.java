/*
 * Main-thread handler for CloudStorageActivity that turns message codes into actions. Code 66
 * starts a storage-size request, 67 carries a JSON reply to parse and show, 19 and 20 both show
 * the no-network toast, 21 shows a server-failure toast, and 69 shows the text it carries and then
 * sends the user to login. Codes not listed are ignored.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.MyToast;
import com.mivaro.accountmanager.AccountUtils;

class CloudStorageHandler extends Handler {
    final CloudStorageActivity activity;
    CloudStorageHandler(CloudStorageActivity cloudStorageActivity) {
        activity = cloudStorageActivity;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 66:
                // The request is given activity.handler, so any reply it posts is handled on that
                // handler.
                activity.requestStorageSize(activity.handler,activity.userId);
                break;
            case 67:
                String json = (String) message.obj;
                // A null or empty payload is skipped, so the views keep what they showed before.
                if (!TextUtils.isEmpty(json)) {
                    activity.parseStorageJson(json);
                    activity.updateViews();
                }
                break;
            case 19:
                MyToast.makeText(activity.getApplicationContext(),R.string.no_network, Toast.LENGTH_SHORT).show();
                break;
            case 20:
                MyToast.makeText(activity.getApplicationContext(),R.string.no_network, Toast.LENGTH_SHORT).show();
                break;
            case 21:
                MyToast.makeText(activity.getApplicationContext(), R.string.server_response_failure, Toast.LENGTH_SHORT).show();
                break;
            case 69:
                String toastText = (String) message.obj;
                MyToast.makeText(activity.activityContext, toastText,
                        Toast.LENGTH_SHORT).show();
                // The login route depends on canUseAccountLogin: the account-manager login when it
                // allows it, otherwise Login_Activity with the loginOutOfTime extra. Both paths
                // finish this activity.
                if (AccountUtils.canUseAccountLogin(activity)) {
                    LoginTool.startActivityForLogin(activity);
                    activity.finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity.activityContext, Login_Activity.class);
                    intent.putExtra("loginOutOfTime", true);
                    activity.activityContext.startActivity(intent);
                    activity.finish();
                }
                break;
        }
    }
}
