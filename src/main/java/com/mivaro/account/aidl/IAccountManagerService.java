package com.mivaro.account.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 用户管理服务的AIDL接口
 * 
 */
public interface IAccountManagerService extends IInterface {

	/**
	 * 获得用户名
	 */
	public String getAccountName() throws RemoteException;

	/**
	 * 获得用户ID
	 */
	public String getAccountId() throws RemoteException;

	/**
	 * 注册/绑定用户管理服务
	 */
	void register() throws RemoteException;

}
