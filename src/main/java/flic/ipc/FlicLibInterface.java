/*
 * Defines a Binder IPC contract for registering a button callback and managing buttons by bdaddr,
 * and supplies the client side that calls it across processes. Stub.asInterface turns an IBinder
 * into an implementation: the local object when the binder lives in this process, otherwise a
 * Proxy that marshals each call into a Parcel. Each Proxy method writes the interface descriptor
 * and then its arguments in a fixed order, sends them with a numbered transaction, and reads the
 * reply's exception slot before any return value. registerCallback returns a long token, which
 * every other method takes as its first argument.
 */
package flic.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface FlicLibInterface extends IInterface {
    void unregisterCallback(long callbackToken) throws RemoteException;

    void unListenForConnectionCallbacks(long callbackToken, String bdaddr) throws RemoteException;

    String getName(long callbackToken, String bdaddr) throws RemoteException;

    List<String> listButtons(long callbackToken) throws RemoteException;

    long registerCallback(ButtonCallback cb, String appId, String appSecret, String appName) throws RemoteException;

    void removeButton(long callbackToken, String bdaddr) throws RemoteException;

    void listenForConnectionCallbacks(long callbackToken, String bdaddr) throws RemoteException;

    void registerListenForBroadcast(long callbackToken, String bdaddr, int flags) throws RemoteException;

    void setButtonCallbacks(long callbackToken, String bdaddr, int flags) throws RemoteException;

    boolean validateIntent(long callbackToken, Bundle bundle) throws RemoteException;

    /**
     * Stub supplies asInterface and the default-implementation lookup; Proxy is what callers
     * receive for a binder from another process.
     */
    public static abstract class Stub extends Binder implements FlicLibInterface {

        // Each call falls back to the default implementation when the remote transaction is not handled.
        private static class Proxy implements FlicLibInterface {
            /**
             * Shared by every proxy and read through Stub.getDefaultImpl; while it is null the
             * fallback never runs and the reply is always read.
             */
            public static FlicLibInterface defaultImpl;
            /**
             * The binder every transaction goes through; asBinder returns it unchanged.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }


            public long registerCallback(ButtonCallback cb, String appId, String appSecret, String appName) throws RemoteException {
                IBinder iBinder = null;
                // Both parcels come from a shared pool and are recycled in finally, on return and
                // on exceptions alike, so neither may be used after the method ends.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The descriptor must equal the one the receiving side checks and the one
                    // asInterface looks up; a mismatch makes the remote side reject the call.
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    // A null callback is sent as a null binder instead of being rejected.
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    _data.writeString(appId);
                    _data.writeString(appSecret);
                    _data.writeString(appName);
                    // Flag 0 makes transact synchronous, so it blocks until the reply arrives. If
                    // transact returns false and a default implementation exists, the call goes to
                    // that instead; otherwise readException rethrows any exception the remote side
                    // wrote, and only then is the long token read.
                    if (this.remote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        long _result = _reply.readLong();
                        return _result;
                    }
                    return Stub.getDefaultImpl().registerCallback(cb, appId, appSecret, appName);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(long callbackToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    // Only the token is sent, but even a void call reads the reply so that remote
                    // exceptions surface here.
                    _data.writeLong(callbackToken);
                    if (this.remote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterCallback(callbackToken);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void listenForConnectionCallbacks(long callbackToken, String bdaddr) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    // The token goes before bdaddr, and the receiving side must read them in that
                    // order.
                    _data.writeLong(callbackToken);
                    _data.writeString(bdaddr);
                    if (this.remote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().listenForConnectionCallbacks(callbackToken, bdaddr);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unListenForConnectionCallbacks(long callbackToken, String bdaddr) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    _data.writeLong(callbackToken);
                    _data.writeString(bdaddr);
                    // Uses transaction 4, one above listenForConnectionCallbacks, with the same
                    // token-then-bdaddr layout.
                    if (this.remote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().unListenForConnectionCallbacks(callbackToken, bdaddr);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setButtonCallbacks(long callbackToken, String bdaddr, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    _data.writeLong(callbackToken);
                    _data.writeString(bdaddr);
                    // flags is written as a plain int after bdaddr and is not checked here.
                    _data.writeInt(flags);
                    if (this.remote.transact(5, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setButtonCallbacks(callbackToken, bdaddr, flags);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Transaction code 12 is used here, not the next number after setButtonCallbacks' 5, so the
             * codes are not contiguous.
             */
            public boolean validateIntent(long callbackToken, Bundle bundle) throws RemoteException {
                // _result starts true, so any nonzero reply int such as 1 or 7 gives true and only
                // 0 gives false.
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    _data.writeLong(callbackToken);
                    // A marker int comes first: 1 followed by the bundle's parcel form, or 0 alone
                    // for a null bundle, so the reader knows whether a bundle follows.
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(12, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if(_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().validateIntent(callbackToken, bundle);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<String> listButtons(long callbackToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    _data.writeLong(callbackToken);
                    if (this.remote.transact(13, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // createStringArrayList reads a length and then that many strings; a
                        // negative length from the remote side gives null instead of a list.
                        List<String> _result = _reply.createStringArrayList();
                        return _result;
                    }
                    return Stub.getDefaultImpl().listButtons(callbackToken);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void removeButton(long callbackToken, String bdaddr) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    _data.writeLong(callbackToken);
                    _data.writeString(bdaddr);
                    // Transaction 14 sends the same token-then-bdaddr layout as the connection
                    // listener calls.
                    if (this.remote.transact(14, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().removeButton(callbackToken, bdaddr);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerListenForBroadcast(long callbackToken, String bdaddr, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    _data.writeLong(callbackToken);
                    _data.writeString(bdaddr);
                    _data.writeInt(flags);
                    // Same argument layout as setButtonCallbacks, but sent as transaction 15, so
                    // only the code tells the two calls apart.
                    if (this.remote.transact(15, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerListenForBroadcast(callbackToken, bdaddr, flags);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getName(long callbackToken, String bdaddr) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("io.flic.lib.IFlicLibInterface");
                    _data.writeLong(callbackToken);
                    _data.writeString(bdaddr);
                    if (this.remote.transact(16, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The name is null if the remote side wrote a null string.
                        String _result = _reply.readString();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getName(callbackToken, bdaddr);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * For a null binder it returns null. queryLocalInterface finds an object only when the
         * binder was created in this process under the same descriptor, and that object is then
         * used directly with no parceling; in every other case a new Proxy wraps the binder.
         */
        public static FlicLibInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("io.flic.lib.IFlicLibInterface");
            if (iin == null || !(iin instanceof FlicLibInterface)) {
                return new Proxy(obj);
            }
            return (FlicLibInterface) iin;
        }

        /**
         * Proxies call this on each transaction, so a value assigned later also applies to proxies
         * that already exist.
         */
        public static FlicLibInterface getDefaultImpl() {
            return Proxy.defaultImpl;
        }

    }
}
