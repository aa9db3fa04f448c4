/*
 * Binder contract for a remote payment service: pay submits an order string, getResult reads the
 * outcome, and callbacks can be registered or removed.
 */
package com.a.a.remote;

import android.os.IInterface;
import android.os.RemoteException;

public interface IAlixPay extends IInterface {

	/**
	 * 远程调用
	 */
	public String pay(String strInfo) throws RemoteException;

	/**
	 * 获取远程调用结果
	 */
	public String getResult() throws RemoteException;

	/**
	 * 注册回调接口
	 */
	public void registerCallback(IRemoteCallback cb) throws RemoteException;

	/**
	 * 反注册
	 */
	public void unregisterCallback(IRemoteCallback cb) throws RemoteException;
}
