// Stand-in for Google Play services' TelemetryLoggingOptions (Play services is not on these machines):
// the API name a telemetry client logs for.
package com.google.android.gms.common.internal;

import android.os.Bundle;

public class TelemetryLoggingOptions {
  private final String api;

  public TelemetryLoggingOptions(String api) {
    this.api = api;
  }

  // The extras sent with the service request.
  public final Bundle zaa() {
    Bundle bundle = new Bundle();
    bundle.putString("api", api);
    return bundle;
  }
}
