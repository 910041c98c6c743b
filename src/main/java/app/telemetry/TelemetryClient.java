package app.telemetry;

import android.content.Context;

import s1.q_2;
import s1.s_2;
import s1.t_2;

public final class TelemetryClient extends q1.e_2<t_2> implements s_2 {
    private static final q1.a_2.g_2<TelemetryServiceClient>                 clientBuilder;
    private static final q1.a_2.a_3<TelemetryServiceClient, t_2>    clientFactory;
    private static final q1.a_2<t_2>                                api;
    public static final int apiVersion                                                  = 0;

    static {
        clientBuilder       = new q1.a_2.g_2<TelemetryServiceClient>();
        clientFactory       = new TelemetryClientFactory();
        api                 = new q1.a_2<t_2>("ClientTelemetry.API", clientFactory, clientBuilder);
    }


    public TelemetryClient(Context context, t_2 options) {
        super(context, api, options, q1.e_2.a_2.c);
    }


    /**
     * Each call wraps the given telemetry in a new TelemetryCallback.
     */
    @Override
    public final j2.d_2<Void> a(q_2 telemetry) {
        com.google.android.gms.common.api.internal.c_2.a_2 results = com.google.android.gms.common.api.internal.c_2.a();
        results.d(a2.d_2.a);
        results.c(false);
        results.b(new TelemetryCallback(telemetry));

        return c(results.a());
    }
}
