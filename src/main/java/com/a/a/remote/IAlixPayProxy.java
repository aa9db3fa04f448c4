package com.a.a.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 远程IAlixPay的代理：按IAlixPayStub.onTransact的编号和参数顺序打包调用
 */
final class IAlixPayProxy implements IAlixPay {
	private IBinder remote;

	IAlixPayProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return this.remote;
	}

	@Override
	public String pay(String strInfo) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(IAlixPayStub.DESCRIPTOR);
			data.writeString(strInfo);
			this.remote.transact(1, data, reply, 0);
			reply.readException();
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public String getResult() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(IAlixPayStub.DESCRIPTOR);
			this.remote.transact(2, data, reply, 0);
			reply.readException();
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void registerCallback(IRemoteCallback cb) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(IAlixPayStub.DESCRIPTOR);
			data.writeStrongBinder(cb != null ? cb.asBinder() : null);
			this.remote.transact(3, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void unregisterCallback(IRemoteCallback cb) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(IAlixPayStub.DESCRIPTOR);
			data.writeStrongBinder(cb != null ? cb.asBinder() : null);
			this.remote.transact(4, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
