/*
 * Binder stub that decodes incoming transactions by code and dispatches them to the abstract
 * IAlixPay methods a subclass supplies. Codes 1 to 4 map to pay, getResult, registerCallback and
 * unregisterCallback in that order. Each call checks the interface token with enforceInterface, so
 * callers must write DESCRIPTOR first. asInterface gives callers either the in-process object or
 * an IAlixPayProxy that wraps the remote binder.
 */
package com.a.a.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 此接口与com.alipay.android.app.IAlixPay接口一致
 * 
 */
public abstract class IAlixPayStub extends Binder implements IAlixPay {
	/**
	 * Interface token used both by enforceInterface and by queryLocalInterface, so it must match
	 * the remote side exactly.
	 */
	static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

	public IAlixPayStub() {
		attachInterface(this, DESCRIPTOR);
	}

	static public IAlixPay asInterface(IBinder obj) {
		if (obj == null)
			return null;
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if ((iin != null) && (iin instanceof IAlixPay)) {
			return (IAlixPay) iin;
		}
		// The object is not local, being in another process or of another class, so calls are
		// wrapped to go through transact.
		return new IAlixPayProxy(obj);
	}

	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {

		String result = "";
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}

		case 1: {
			data.enforceInterface(DESCRIPTOR);
			result = pay(data.readString());
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}

		case 2: {
			data.enforceInterface(DESCRIPTOR);
			result = getResult();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}

		case 3: {
			data.enforceInterface(DESCRIPTOR);
			// The callback arrives as a raw binder and is turned into an IRemoteCallback, which
			// may be a proxy back into the caller's process.
			this.registerCallback(RemoteCallbackStub.asInterface(data
					.readStrongBinder()));
			reply.writeNoException();
			return true;
		}

		case 4: {
			data.enforceInterface(DESCRIPTOR);
			this.unregisterCallback(RemoteCallbackStub.asInterface(data
					.readStrongBinder()));
			reply.writeNoException();
			return true;
		}

		}
		// Unknown codes fall back to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}

}
