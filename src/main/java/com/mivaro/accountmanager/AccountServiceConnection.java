/*
 * Receives the binding AccountRequestTask starts after a successful logout: it stores the service
 * interface in the task's accountService and calls register at once, and clears the field on
 * disconnect.
 */
package com.mivaro.accountmanager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mivaro.account.aidl.AccountManagerStub;

/**
 * 服务链接
 * 
 */
class AccountServiceConnection implements ServiceConnection {

    final AccountRequestTask task;

    AccountServiceConnection(AccountRequestTask task) {
        this.task = task;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        task.accountService = AccountManagerStub.asInterface(service);
        try {
            task.accountService.register();
        } catch (RemoteException e) {
            // A failed register is only logged; the interface stays stored.
            Log.d("wwwwwwwwwwwwwwwwwwwwwwwwwww", "e = " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        task.accountService = null;
    }
}
