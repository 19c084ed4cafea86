/*
 * Defines a Binder callback interface with a single call, onFailure, that carries failure details
 * as a nullable ParcelableException across processes. Proxy marks the argument with a presence
 * int, 1 followed by the exception's parcel data or a lone 0 for null, and Stub reads the same
 * layout before invoking onFailure. asInterface picks the local object in-process or a Proxy
 * otherwise. Proxy falls back to a default set through setDefaultImpl when the remote side does
 * not handle the call.
 */
package com.lorlevik.vuforia.dpuc.util.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFailureCallback extends IInterface {

    void onFailure(ParcelableException throwbleInfo) throws RemoteException;

    abstract class Stub extends Binder implements IFailureCallback {
        /**
         * Token checked by enforceInterface on every incoming call; it must match the sending
         * side.
         */
        private static final String DESCRIPTOR = "com.lorlevik.vuforia.dpuc.util.remote.IFailureCallback";

        static final int TRANSACTION_onFailure = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFailureCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            return (iInterface instanceof IFailureCallback) ? (IFailureCallback) iInterface : new Proxy(obj);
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

            case TRANSACTION_onFailure:
                data.enforceInterface(DESCRIPTOR);
                // Reads the presence flag first; only a nonzero flag is followed by exception
                // data, so reading must mirror the writer's layout exactly.
                ParcelableException throwbleInfo = data.readInt() != 0 ? ParcelableException.CREATOR.createFromParcel(data) : null;
                onFailure(throwbleInfo);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFailureCallback {
            public static IFailureCallback sDefaultImpl;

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
            public void onFailure(ParcelableException throwbleInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Null is sent as a lone 0, so the receiver can tell it apart from an
                    // exception that has data.
                    if (throwbleInfo != null) {
                        data.writeInt(1);
                        throwbleInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(TRANSACTION_onFailure, data, reply, 0);
                    // If the receiver did not handle the code, the registered default gets the
                    // same argument and the reply is not read.
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFailure(throwbleInfo);
                        return;
                    }
                    reply.readException();
                } finally {
                    // Both parcels are returned to the pool whether the call succeeds or throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * One-time registration: a second call throws, and null is refused with false.
         */
        public static boolean setDefaultImpl(IFailureCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IFailureCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Ignores every failure; asBinder() returns null because no binder backs it.
     */
    class Default implements IFailureCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onFailure(ParcelableException throwbleInfo) throws RemoteException {
        }
    }
}
