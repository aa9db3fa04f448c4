/*
 * Checks that IAlixPayProxy forwards calls to the stub it wraps. The argument of pay must reach
 * the stub unchanged, the stub's answer must come back to the caller, and getResult must return
 * what the stub recorded.
 */
package com.a.a.remote;

import static org.junit.Assert.assertEquals;

import android.os.RemoteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAlixPayProxyTest {
  @Test
  public void payThroughTheProxyReachesTheStubAndReturnsItsAnswer() throws RemoteException {
    // The anonymous stub remembers the last pay argument so that getResult can prove the call
    // arrived. Its callback methods are empty because no test here registers a callback.
    IAlixPayStub stub = new IAlixPayStub() {
      String last;
      public String pay(String info) { last = info; return "paid:" + info; }
      public String getResult() { return last; }
      public void registerCallback(IRemoteCallback cb) {}
      public void unregisterCallback(IRemoteCallback cb) {}
      public android.os.IBinder asBinder() { return this; }
    };
    IAlixPay proxy = new IAlixPayProxy(stub);
    assertEquals("paid:order=1", proxy.pay("order=1"));
    assertEquals("order=1", proxy.getResult());
  }
}
