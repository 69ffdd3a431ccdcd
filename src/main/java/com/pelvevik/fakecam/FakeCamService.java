/*
 * Defines a Binder interface whose calls set and read one integer, and holds both sides of the
 * cross-process call. A service subclasses FakeCamServiceStub, whose onTransact turns transaction
 * codes into setCamera and getCamera calls. Clients pass an IBinder to asInterface. In the same
 * process they get the local object; otherwise they get a proxy that packs each call into Parcels
 * and sends it with transact. NullFakeCamService ignores every call, returns 0 and has no binder.
 */
package com.pelvevik.fakecam;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FakeCamService extends IInterface {
    void setCamera(int i) throws RemoteException;
    int getCamera() throws RemoteException;

    class NullFakeCamService implements FakeCamService {
        @Override
        public void setCamera(int i) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int getCamera() throws RemoteException {
            return 0;
        }
    }

    abstract class FakeCamServiceStub extends Binder implements FakeCamService {
        /**
         * The proxy writes this token and the stub checks it, so both sides must use the same
         * string or enforceInterface throws.
         */
        private static final String DESCRIPTOR = "com.pelvevik.fakecam.IFakeCamService";
        /**
         * Proxy and stub must agree on these codes; 1 is FIRST_CALL_TRANSACTION, the lowest code
         * Binder allows for user calls.
         */
        static final int TRANSACTION_setCamera = 1;
        static final int TRANSACTION_getCamera = 2;

        public FakeCamServiceStub() {
            // Registering under the descriptor is what lets queryLocalInterface return this object
            // directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static FakeCamService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A non-null result means the binder lives in this process, so calls skip Parcel
                // marshalling; otherwise each call goes through the proxy.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof FakeCamService) {
                    return (FakeCamService) iin;
                } else {
                    return new FakeCamService.FakeCamServiceStub.FakeCamServiceProxy(obj);
                }
            }
        }

        public static FakeCamService getDefaultImpl() {
            return FakeCamServiceProxy.sDefaultImpl;
        }

        /**
         * A non-null value can be stored once. A second call after that throws, and null is
         * refused by returning false without storing anything.
         */
        public static boolean setDefaultImpl(FakeCamService impl) {
            if (FakeCamServiceProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                FakeCamServiceProxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_setCamera:
                    // The token is read before the int because the proxy writes them in that
                    // order.
                    data.enforceInterface(DESCRIPTOR);
                    this.setCamera(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getCamera:
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getCamera();
                    // The status header must come before the value because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                // Remote callers use this code to ask which interface the binder implements, so it
                // is answered with the descriptor alone.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class FakeCamServiceProxy implements FakeCamService {
            /**
             * Static, so all proxies share it; they fall back to it only when transact returns
             * false.
             */
            public static FakeCamService sDefaultImpl;
            private IBinder mRemote;

            FakeCamServiceProxy(IBinder remote) {
                this.mRemote = remote;
            }

            public void setCamera(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(this.getInterfaceDescriptor());
                    data.writeInt(i);
                    // A false status means the remote did not handle the code. The call then goes
                    // to the default implementation if one is set; otherwise it goes on to
                    // readException.
                    boolean status = this.mRemote.transact(TRANSACTION_setCamera, data, reply, 0);
                    if (!status && FakeCamService.FakeCamServiceStub.getDefaultImpl() != null) {
                        FakeCamService.FakeCamServiceStub.getDefaultImpl().setCamera(i);
                        return;
                    }

                    // Rethrows an exception that the stub side wrote into the reply.
                    reply.readException();
                } finally {
                    // Parcels come from a pool through obtain, so both are recycled on every path,
                    // including the early fallback return.
                    reply.recycle();
                    data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public int getCamera() throws RemoteException {
                int result = -1;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(this.getInterfaceDescriptor());
                    boolean status = this.mRemote.transact(TRANSACTION_getCamera, data, reply, 0);
                    if (!status && FakeCamService.FakeCamServiceStub.getDefaultImpl() != null) {
                        return FakeCamService.FakeCamServiceStub.getDefaultImpl().getCamera();
                    }

                    reply.readException();
                    // Reads the int that onTransact wrote after writeNoException.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
