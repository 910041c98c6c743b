// Stand-in for Google Play services' ConnectionCallbacks (Play services is not on these machines).
package com.google.android.gms.common.api.internal;

import android.os.Bundle;

public interface ConnectionCallbacks {
  int CAUSE_SERVICE_DISCONNECTED = 1;

  void onConnected(Bundle connectionHint);

  void onConnectionSuspended(int cause);
}
