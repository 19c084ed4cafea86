/*
 * Defines a Binder interface for a cancellation token shared across processes. Callers can ask
 * whether it is cancelled, cancel it, or register an IRunnable and get back an IActionRegistration
 * handle. Stub unpacks each of the three transaction codes on the receiving side and calls the
 * matching method; Proxy packs arguments into a Parcel, sends them to the remote binder and reads
 * the reply in the same order. Callbacks and handles travel as binders, so in the other process
 * each one is itself a remote object. When the remote side does not handle a code, Proxy uses the
 * default set through setDefaultImpl.
 */
package com.lorlevik.vuforia.dpuc.util.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICancellationToken extends IInterface {

    boolean isCancelled() throws RemoteException;
    void cancel() throws RemoteException;
    IActionRegistration registerOnCancellationAction(IRunnable onCancellationAction, boolean alwaysCall) throws RemoteException;

    abstract class Stub extends Binder implements ICancellationToken {
        private static final String DESCRIPTOR = "com.lorlevik.vuforia.dpuc.util.remote.ICancellationToken";

        /**
         * Codes 1 to 3 identify the methods on the wire; caller and receiver must assign them
         * identically.
         */
        static final int TRANSACTION_isCancelled = 1;
        static final int TRANSACTION_cancel = 2;
        static final int TRANSACTION_registerOnCancellationAction = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICancellationToken asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            return (iInterface instanceof ICancellationToken) ? (ICancellationToken) iInterface : new Proxy(obj);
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

            case TRANSACTION_isCancelled:
                data.enforceInterface(DESCRIPTOR);
                boolean isCancelled = isCancelled();
                reply.writeNoException();
                // Booleans travel as int 1 or 0; the proxy treats any nonzero value as true.
                reply.writeInt(isCancelled ? 1 : 0);
                return true;

            case TRANSACTION_cancel:
                data.enforceInterface(DESCRIPTOR);
                cancel();
                reply.writeNoException();
                return true;

            case TRANSACTION_registerOnCancellationAction:
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in the order the proxy wrote them, binder first and flag
                // second, and Java's left-to-right argument evaluation keeps that order. A null
                // binder arrives as a null IRunnable.
                IActionRegistration actionRegistration = registerOnCancellationAction(IRunnable.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0);
                reply.writeNoException();
                // A null registration is sent as a null binder, which the proxy's asInterface
                // turns back into null.
                reply.writeStrongBinder(actionRegistration != null ? actionRegistration.asBinder() : null);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICancellationToken {
            public static ICancellationToken sDefaultImpl;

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
            public boolean isCancelled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_isCancelled, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        // Used only when transact reports the code unhandled and a default has
                        // been registered.
                        return Stub.getDefaultImpl().isCancelled();
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_cancel, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().cancel();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IActionRegistration registerOnCancellationAction(IRunnable onCancellationAction, boolean alwaysCall) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder crosses the process boundary; the receiver wraps
                    // it in a proxy whose run() calls back into this process.
                    data.writeStrongBinder(onCancellationAction != null ? onCancellationAction.asBinder() : null);
                    data.writeInt(alwaysCall ? 1 : 0);
                    boolean status = mRemote.transact(TRANSACTION_registerOnCancellationAction, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().registerOnCancellationAction(onCancellationAction, alwaysCall);
                    }
                    reply.readException();
                    // The returned handle is wrapped by asInterface: the local object in-process,
                    // a proxy otherwise, and null when the receiver returned none.
                    return IActionRegistration.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers the shared fallback once; later calls throw, and null is refused with false.
         */
        public static boolean setDefaultImpl(ICancellationToken impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ICancellationToken getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: never reports cancellation, ignores cancel() and returns no
     * registration.
     */
    class Default implements ICancellationToken {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isCancelled() throws RemoteException {
            return false;
        }

        @Override
        public void cancel() throws RemoteException {
        }

        @Override
        public IActionRegistration registerOnCancellationAction(IRunnable onCancellationAction, boolean alwaysCall) throws RemoteException {
            return null;
        }
    }
}
