/*
 * Receiving side of the result callback: a Binder that unpacks transaction 1 into onResult
 * arguments and hands them to the subclass. asInterface returns the local object when the binder
 * lives in this process, or a RemoteCallbackProxy otherwise.
 */
package com.a.a.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteCallbackStub extends Binder implements
		IRemoteCallback {
	static final String DESCRIPTOR = "com.alipay.android.app.IRemoteServiceCallback";

	/** Construct the stub and attach it to the interface. */
	public RemoteCallbackStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into an IRemoteCallback interface, generating a
	 * proxy if needed.
	 */
	static public IRemoteCallback asInterface(IBinder obj) {
		if ((obj == null)) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin != null) && (iin instanceof IRemoteCallback))) {
			return ((IRemoteCallback) iin);
		}
		return new RemoteCallbackProxy(obj);
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}

		case 1: {
			data.enforceInterface(DESCRIPTOR);
			Bundle _arg5;
			String _arg0 = data.readString();
			String _arg1 = data.readString();
			int _arg2 = data.readInt();
			// A leading int flags whether a Bundle follows: 0 means null, and any other value
			// means the Bundle's data comes next. The read order (string, string, int, flag,
			// bundle) must match the sender's write order exactly.
			if (0 != data.readInt())
				_arg5 = Bundle.CREATOR.createFromParcel(data);
			else
				_arg5 = null;
			this.onResult(_arg0, _arg1, _arg2, _arg5);
			reply.writeNoException();
			return true;
		}
		}
		return super.onTransact(code, data, reply, flags);
	}

}
