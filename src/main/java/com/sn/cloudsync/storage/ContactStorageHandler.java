/*
 * Relays ContactSync messages to its ContactStorage's service handler and arms the database change
 * notifier when a recover finishes, so onDbChanged can follow.
 */
package com.sn.cloudsync.storage;

import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.common.DebugLog;

/**
 * Handler for Contact Storage
 */

public class ContactStorageHandler extends Handler {

    final ContactStorage storage;

    public ContactStorageHandler(ContactStorage model) {
        super();
        storage = model;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // A new Message is built for forwarding because the incoming one is still owned by the
        // looper and cannot be sent again.
        super.dispatchMessage(msg);
        Message message = new Message();
        // Messages 2001 and 4001 forward arg1; messages 2002 and 4002 forward only their code.
        if (2001 == msg.what) {
            message.what = 2001;
            message.arg1 = msg.arg1;
            storage.serviceHandler.sendMessage(message);
            DebugLog.debug("ContactSotrage.java Handler END_MAKE_VCARD");
        } else if (2002 == msg.what) {
            DebugLog.debug("ContactSotrage.java Handler END_MAKE_VCARD");
            message.what = 2002;
            storage.serviceHandler.sendMessage(message);
        } else if (4002 == msg.what) {
            message.what = 4002;
            storage.serviceHandler.sendMessage(message);
        } else if (4001 == msg.what) {
            DebugLog.debug("ContactSotrage.java Handler END_CHANGE_MAKE_VCARD");
            message.what = 4001;
            message.arg1 = msg.arg1;
            storage.serviceHandler.sendMessage(message);
        }
        // Message 1001 is not forwarded; it stores arg2 and enables the notifier so the storage's
        // onDbChanged runs.
        if (1001 == msg.what) {
            storage.resultCount = msg.arg2;
            ContactStorage.recoverPending = true;
            storage.dbManager.setEnabled(ContactStorage.recoverPending);
            DebugLog.debug("vcard recover not all contacts match");
            DebugLog.debug("vcard recover successful wait for onSuccessful()");
        }
        else if(1003 == msg.what){
            // Message 1003 is forwarded as 1001, with arg2 left at 0.
            message.what = 1001;
            storage.serviceHandler.sendMessage(message);
        }
    }
}
