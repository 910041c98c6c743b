/*
 * Binds to a Google Play services telemetry service and adapts its binder for TelemetryClient. The
 * constructor passes the constant 270 and the connection callbacks to GmsClient and keeps the
 * logging options. The overrides supply the descriptor and start action strings, dynamic lookup, a
 * minimum APK version, the features in zad.zab and extra request arguments built from the stored
 * options. createServiceInterface turns the bound IBinder into a TelemetryStub, which
 * TelemetryCallback later casts and calls.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zad;

public final class TelemetryServiceClient extends GmsClient {
    private final TelemetryLoggingOptions config;


    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectedListener, connectionFailedListener);
        config = options;
    }


    /**
     * Must stay identical to the descriptor passed to queryLocalInterface in createServiceInterface.
     */
    @Override
    protected final String getServiceDescriptor() { return "com.google.android.gms.common.internal.service.IClientTelemetryService"; }


    @Override
    protected final String getStartServiceAction() { return "com.google.android.gms.common.telemetry.service.START"; }


    @Override
    protected final boolean getUseDynamicLookup() { return true; }


    @Override
    public final int getMinApkVersion() { return 203400000; }


    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        TelemetryStub stub   = null;

        if (binder != null) {
            // A same-process binder returns its own interface from queryLocalInterface and is used
            // directly if it is a TelemetryStub. A remote binder yields null and is wrapped in a
            // new TelemetryStub. A null binder makes this method return null.
            IInterface thing = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");

            if (thing instanceof TelemetryStub)
                stub = (TelemetryStub) thing;
            else
                stub = new TelemetryStub(binder);
        }

        return stub;
    }


    @Override
    public final Feature[] getApiFeatures() { return zad.zab; }


    @Override
    protected final Bundle getGetServiceRequestExtraArgs() { return config.zaa(); }
}
