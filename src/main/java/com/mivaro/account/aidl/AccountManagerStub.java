/*
 * Server side of the same binder interface: a service subclasses it and supplies the three
 * methods. onTransact checks the interface token and dispatches each incoming code to them.
 * Clients go through asInterface, which gives back the local object in-process or wraps the binder
 * in an AccountManagerProxy.
 */
package com.mivaro.account.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 服务端实现
 * 
 */
public abstract class AccountManagerStub extends Binder implements IAccountManagerService {

	/**
	 * Token that the proxy writes and enforceInterface checks; both sides must use exactly this
	 * string.
	 */
	static final String DESCRIPTOR = "com.mivaro.account.aidl.ISNAccountManagerService";

	/**
	 * Codes 1 to 3 must match what AccountManagerProxy sends for the same method.
	 */
	static final int TRANSACTION_getAccountName = 1;

	static final int TRANSACTION_getAccountId = 2;

	static final int TRANSACTION_register = 3;

	public static IAccountManagerService asInterface(IBinder obj) {
		if (obj == null) {
			return null;
		}
		// queryLocalInterface returns the object only when it lives in this process, so calls then
		// skip parceling altogether.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (iin != null && iin instanceof IAccountManagerService) {
			return (IAccountManagerService) iin;
		}
		return new AccountManagerProxy(obj);
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		// Answers the framework's descriptor query with the same token.
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			return true;
		case TRANSACTION_getAccountName: {
			data.enforceInterface(DESCRIPTOR);
			String _result = getAccountName();
			reply.writeNoException();
			reply.writeString(_result);
			return true;
		}
		case TRANSACTION_getAccountId: {
			data.enforceInterface(DESCRIPTOR);
			String _result = getAccountId();
			reply.writeNoException();
			reply.writeString(_result);
			return true;
		}
		case TRANSACTION_register: {
			data.enforceInterface(DESCRIPTOR);
			register();
			reply.writeNoException();
			return true;
		}
		}
		// Unknown codes fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}

}
