/*
 * Saves the server address typed into the dialog to the global preferences under address, which
 * PhotoPageQueryThread reads to build request URLs, and then closes the dialog.
 */
package com.sn.cloudsync.screen;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.sn.cloudsync.tools.ModifySharedPreference;

/**
 * 保存服务器地址
 */
class ServerAddressSaveListener implements OnClickListener {

    final MainActivity activity;
    private final EditText addressInput;

    ServerAddressSaveListener(MainActivity activity, EditText address) {
        this.activity = activity;
        this.addressInput = address;
    }

    @Override
    public void onClick(View view) {
        String addressCurrent = addressInput.getText().toString();
        // An empty field keeps the previously saved address, but the dialog still closes.
        if (!TextUtils.isEmpty(addressCurrent)) {
            ModifySharedPreference.commitStringSharedPreferences(
                    activity.getApplicationContext(),
                    "global",
                    "address",
                    addressCurrent);
        }
        if (activity.ipDialog != null && activity.ipDialog.isShowing()) {
            // cancel is used rather than dismiss, so any cancel listener set on ipDialog also
            // runs.
            activity.ipDialog.cancel();
        }
    }
}
