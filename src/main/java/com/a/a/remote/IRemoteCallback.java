package com.a.a.remote;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 回调接口
 * 
 */
public interface IRemoteCallback extends IInterface {

	/**
	 * 回调接口
	 */
	public void onResult(String result, String action, int state, Bundle data)
			throws RemoteException;

}
