package com.a.a.remote;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 远程回调的代理：按RemoteCallbackStub.onTransact读取的顺序打包onResult
 */
final class RemoteCallbackProxy implements IRemoteCallback {
	private IBinder remote;

	RemoteCallbackProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return this.remote;
	}

	@Override
	public void onResult(String result, String action, int state, Bundle bundle)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(RemoteCallbackStub.DESCRIPTOR);
			data.writeString(result);
			data.writeString(action);
			data.writeInt(state);
			// A leading 1 marks a Bundle that follows; 0 stands for null.
			if (bundle != null) {
				data.writeInt(1);
				bundle.writeToParcel(data, 0);
			} else {
				data.writeInt(0);
			}
			this.remote.transact(1, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
