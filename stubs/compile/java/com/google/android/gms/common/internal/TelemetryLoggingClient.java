// Stand-in for Google Play services' TelemetryLoggingClient (Play services is not on these machines).
package com.google.android.gms.common.internal;

import com.google.android.gms.tasks.Task;

public interface TelemetryLoggingClient {
  Task<Void> log(TelemetryData data);
}
