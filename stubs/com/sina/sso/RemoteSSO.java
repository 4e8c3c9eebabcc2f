// Stand-in for the Weibo app's SSO service interface (com.sina.sso.RemoteSSO, not served).
// No Weibo app is installed here; a service in this process may extend Stub.
package com.sina.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteSSO extends IInterface {

    String getPackageName() throws RemoteException;

    String getActivityName() throws RemoteException;

    abstract class Stub extends Binder implements RemoteSSO {
        private static final String DESCRIPTOR = "com.sina.sso.RemoteSSO";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteSSO asInterface(IBinder binder) {
            // A binder from another process gives null here, whereas generated AIDL code wraps it
            // in a Proxy.
            return binder == null ? null : (RemoteSSO) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
