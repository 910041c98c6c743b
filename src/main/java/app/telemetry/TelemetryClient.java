/*
 * Exposes telemetry logging as a GoogleApi client. The static block builds the Api descriptor once
 * from a client key and a TelemetryClientFactory, and every instance passes it to the superclass.
 * log wraps the record in a TelemetryCallback inside a TaskApiCall and submits it with
 * doBestEffortWrite, returning the resulting Task.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zad;
import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    private static final Api.ClientKey<TelemetryServiceClient>                 clientKey;
    private static final Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryLoggingOptions>    clientFactory;
    private static final Api<TelemetryLoggingOptions>                                api;
    public static final int apiVersion                                                  = 0;

    static {
        clientKey           = new Api.ClientKey<TelemetryServiceClient>();
        clientFactory       = new TelemetryClientFactory();
        // Static fields are assigned in textual order here, so clientKey and clientFactory already
        // exist when the Api is constructed from them.
        api                 = new Api<TelemetryLoggingOptions>("ClientTelemetry.API", clientFactory, clientKey);
    }


    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, api, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }


    @Override
    public final Task<Void> log(TelemetryData telemetry) {
        com.google.android.gms.common.api.internal.TaskApiCall.Builder builder = com.google.android.gms.common.api.internal.TaskApiCall.builder();
        builder.setFeatures(zad.zaa);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(telemetry));

        // The returned Task is the one TelemetryCallback completes with setResult(null) once
        // logTelemetry returns.
        return doBestEffortWrite(builder.build());
    }
}
