/*
 * Wraps the remote binder of the telemetry service and sends it log records by hand-built parcel
 * transactions, without a generated AIDL stub.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Client side of the telemetry service's binder interface.
 */
public final class TelemetryStub implements IInterface {
    private final IBinder remote;

    TelemetryStub(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * One-way transaction 1: the descriptor, then 1 and the record, or 0 for no record.
     */
    public void logTelemetry(TelemetryData data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            // The token must match the descriptor the service checks on its side, or the call is
            // rejected there.
            parcel.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (data != null) {
                // The 1 or 0 flag tells the reader whether a record follows, so a null record
                // still makes a well-formed parcel.
                parcel.writeInt(1);
                data.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
            // FLAG_ONEWAY makes transact return without waiting for the service, so no reply
            // parcel is passed.
            remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The parcel goes back to the pool even when writeToParcel or transact throws.
            parcel.recycle();
        }
    }
}
