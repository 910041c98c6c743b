/*
 * Wraps one TelemetryData record as a remote call. accept sends the record through the connected
 * service's stub and then completes the task with a null result. If logTelemetry throws
 * RemoteException, setResult is skipped and the exception propagates out of accept.
 */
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
     * client must be a TelemetryServiceClient and source a TaskCompletionSource, or the casts throw
     * ClassCastException.
     */
    @Override
    public final void accept(Object client, Object source) throws RemoteException {
        TelemetryServiceClient service = (TelemetryServiceClient)client;
        TaskCompletionSource taskSource = (TaskCompletionSource)source;

        ((TelemetryStub)service.getService()).logTelemetry(request);
        taskSource.setResult(null);
    }
}
