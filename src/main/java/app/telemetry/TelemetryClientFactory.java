/*
 * Tells the Play services Api how to build the telemetry client: each argument the framework hands
 * to buildClient goes straight to the TelemetryServiceClient constructor, and the options type is
 * TelemetryLoggingOptions.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

final class TelemetryClientFactory extends Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryLoggingOptions> {
    @Override
    public final TelemetryServiceClient buildClient(Context context, Looper looper, ClientSettings settings, TelemetryLoggingOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        return new TelemetryServiceClient(context, looper, settings, options, callbacks, listener);
    }
}
