package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import r1.h_2;

import s1.g_2;
import s1.t_2;

public final class TelemetryServiceClient extends g_2 {
    private final t_2 config;


    public TelemetryServiceClient(Context context, Looper looper, s1.d_2 clientSettings, t_2 options, r1.c_2 connectedListener, h_2 connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectedListener, connectionFailedListener);
        config = options;
    }


    /**
     * Must stay identical to the descriptor passed to queryLocalInterface in r.
     */
    @Override
    protected final String D() { return "com.google.android.gms.common.internal.service.IClientTelemetryService"; }


    @Override
    protected final String E() { return "com.google.android.gms.common.telemetry.service.START"; }


    @Override
    protected final boolean H() { return true; }


    @Override
    public final int e() { return 203400000; }


    /**
     * A null binder yields null. A binder that already holds a local TelemetryStub returns it. Any
     * other binder is wrapped in a new TelemetryStub.
     */
    @Override
    protected final IInterface r(IBinder binder) {
        TelemetryStub stub   = null;

        if (binder != null) {
            IInterface thing = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");

            if (thing instanceof TelemetryStub)
                stub = (TelemetryStub) thing;
            else
                stub = new TelemetryStub(binder);
        }

        return stub;
    }


    @Override
    public final p1.c_2[] u() { return a2.d_2.b; }


    @Override
    protected final Bundle z() { return config.d(); }
}
