package app.connection;

import android.content.Context;
import android.os.Looper;

final class ConnectionFactory extends q1.a_2.a_3 {
    @Override
    public final q1.a_2.f_2 a(Context context, Looper looper, s1.d_2 settings, Object options, q1.f_2.a_2 callbacks, q1.f_2.b_2 listener) {
        h2.a_2 typedOptions = (h2.a_2) options;
        return new i2.a_2(context, looper, true, settings, i2.a_2.j0(settings), callbacks, listener);
    }
}
