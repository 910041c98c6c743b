// Stand-in for Google Play services' GoogleApiClient (Play services is not on these machines): its
// connection callback types.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
  public interface ConnectionCallbacks extends com.google.android.gms.common.api.internal.ConnectionCallbacks {
  }

  public interface OnConnectionFailedListener extends com.google.android.gms.common.api.internal.OnConnectionFailedListener {
  }
}
