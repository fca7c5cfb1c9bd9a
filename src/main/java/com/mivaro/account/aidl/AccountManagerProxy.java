/*
 * Client side of the account service's binder interface. Each call packs the interface token into
 * a request parcel and sends it over the held IBinder under the matching transaction code from
 * AccountManagerStub, then unpacks the reply. The stub's onTransact reads in the same order, so
 * the token, code and reply layout must stay in step between the two classes. Calls pass flags 0,
 * so the caller blocks until the remote side answers.
 */
package com.mivaro.account.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 客户端实现
 * 
 */
class AccountManagerProxy implements IAccountManagerService {

	/**
	 * Binder that AccountManagerStub.asInterface hands in when the service is not local; every
	 * call goes through it.
	 */
	private IBinder remote;

	AccountManagerProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public String getAccountName() throws RemoteException {
		// Parcels come from the pool and are recycled in finally, so they go back even when
		// transact or readException throws.
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String _result;
		try {
			_data.writeInterfaceToken(AccountManagerStub.DESCRIPTOR);
			remote.transact(AccountManagerStub.TRANSACTION_getAccountName, _data, _reply, 0);
			// readException rethrows an exception the stub wrote into the reply; only then is the
			// string read, matching writeNoException then writeString on the stub side.
			_reply.readException();
			_result = _reply.readString();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public String getAccountId() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String _result;
		try {
			_data.writeInterfaceToken(AccountManagerStub.DESCRIPTOR);
			remote.transact(AccountManagerStub.TRANSACTION_getAccountId, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readString();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void register() throws android.os.RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AccountManagerStub.DESCRIPTOR);
			remote.transact(AccountManagerStub.TRANSACTION_register, _data, _reply, 0);
			// No result to read, but readException still surfaces a failure raised remotely in
			// register.
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

}
