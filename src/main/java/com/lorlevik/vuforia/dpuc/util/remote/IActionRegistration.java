/*
 * Defines a one-call Binder interface, close(), that can be invoked across processes. Stub is the
 * receiving side: it dispatches transaction code 1 to close() and writes an empty success reply.
 * asInterface returns the local object when the binder lives in the same process and otherwise a
 * Proxy that packs the call into a Parcel. If the remote side does not handle the code, the Proxy
 * falls back to an implementation registered once through setDefaultImpl.
 */
package com.lorlevik.vuforia.dpuc.util.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IActionRegistration extends IInterface {

    void close() throws RemoteException;

    abstract class Stub extends Binder implements IActionRegistration {
        /**
         * Interface token written at the head of every request and checked by enforceInterface;
         * both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.lorlevik.vuforia.dpuc.util.remote.IActionRegistration";

        static final int TRANSACTION_close = 1;

        /**
         * Registering this object lets queryLocalInterface find it, which is how asInterface
         * avoids a proxy for in-process callers.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IActionRegistration asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            return (iInterface instanceof IActionRegistration) ? (IActionRegistration) iInterface : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_close:
                // Rejects a request whose token does not match DESCRIPTOR before close() runs.
                data.enforceInterface(DESCRIPTOR);
                close();
                // Writes the no-exception header that the proxy's readException() consumes.
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IActionRegistration {
            /**
             * Static, so one fallback serves every Proxy of this interface.
             */
            public static IActionRegistration sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the receiving side did not handle the code; the
                    // call is then redirected to the registered default, if any.
                    boolean status = mRemote.transact(TRANSACTION_close, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().close();
                        return;
                    }
                    reply.readException();
                } finally {
                    // Parcels go back to the pool on every path, including a thrown
                    // RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Succeeds only once: a second call throws even with null, and a null argument returns
         * false without registering.
         */
        public static boolean setDefaultImpl(IActionRegistration impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IActionRegistration getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    class Default implements IActionRegistration {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void close() throws RemoteException {
        }
    }
}
