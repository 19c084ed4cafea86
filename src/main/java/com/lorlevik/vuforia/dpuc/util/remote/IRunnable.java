/*
 * Defines a Binder interface whose single call, run(), lets one process invoke code held by
 * another, as with cancellation actions passed to ICancellationToken. Stub dispatches transaction
 * code 1 to run() and writes an empty success reply; Proxy sends that code with only the interface
 * token. asInterface returns the local object in-process and a Proxy otherwise. The Proxy falls
 * back to a default set through setDefaultImpl when the call goes unhandled.
 */
package com.lorlevik.vuforia.dpuc.util.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRunnable extends IInterface {

    void run() throws RemoteException;

    abstract class Stub extends Binder implements IRunnable {
        private static final String DESCRIPTOR = "com.lorlevik.vuforia.dpuc.util.remote.IRunnable";

        static final int TRANSACTION_run = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRunnable asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a local interface of another type registered under this
            // descriptor from being cast here.
            return (iInterface instanceof IRunnable) ? (IRunnable) iInterface : new Proxy(obj);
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

            case TRANSACTION_run:
                // Mismatched interface tokens are rejected before run() executes.
                data.enforceInterface(DESCRIPTOR);
                run();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRunnable {
            public static IRunnable sDefaultImpl;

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
            public void run() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A false result means the receiver did not handle TRANSACTION_run, in which
                    // case a registered default runs instead.
                    boolean status = mRemote.transact(TRANSACTION_run, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().run();
                        return;
                    }
                    // Rethrows, in this process, an exception the receiver recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * A second registration throws; a null argument returns false and leaves the default
         * unset.
         */
        public static boolean setDefaultImpl(IRunnable impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRunnable getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op fallback usable as a default: run() does nothing and asBinder() returns null.
     */
    class Default implements IRunnable {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void run() throws RemoteException {
        }
    }
}
