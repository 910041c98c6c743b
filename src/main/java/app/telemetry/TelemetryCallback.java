package app.telemetry;

import r1.i_2;

import s1.q_2;

public final class TelemetryCallback implements i_2 {
    public final q_2 request;

    public TelemetryCallback(q_2 resultRequest) {
        super();

        request = resultRequest;
    }


    /**
     * arg0 must be a TelemetryServiceClient and obj a j2.e_2, or the casts throw
     * ClassCastException.
     */
    @Override
    public final void accept(Object arg0, Object obj) {
        q_2 telemetry           = request;

        TelemetryServiceClient service = (TelemetryServiceClient)arg0;
        j2.e_2 taskSource               = (j2.e_2)obj;

        int apiVersion                  = TelemetryClient.apiVersion;

        ((TelemetryStub)service.C()).logTelemetry(telemetry);
        taskSource.c(null);
    }
}
