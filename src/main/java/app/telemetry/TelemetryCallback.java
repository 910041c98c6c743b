package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall {
    public final TelemetryData request;

    public TelemetryCallback(TelemetryData resultRequest) {
        super();

        request = resultRequest;
    }


    /**
     * arg0 must be a TelemetryServiceClient and obj a TaskCompletionSource, or the casts throw
     * ClassCastException.
     */
    @Override
    public final void accept(Object arg0, Object obj) throws RemoteException {
        TelemetryData telemetry = request;

        TelemetryServiceClient service = (TelemetryServiceClient)arg0;
        TaskCompletionSource taskSource = (TaskCompletionSource)obj;

        int apiVersion                  = TelemetryClient.apiVersion;

        ((TelemetryStub)service.getService()).logTelemetry(telemetry);
        taskSource.setResult(null);
    }
}
