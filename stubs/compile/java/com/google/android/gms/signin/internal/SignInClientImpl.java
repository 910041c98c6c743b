// Stand-in for Google Play services' sign-in client (the sign-in service is not rebuilt here): a client
// that is built but has no service to connect to.
package com.google.android.gms.signin.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public class SignInClientImpl implements Api.Client {
  public SignInClientImpl(Context context, Looper looper, boolean requireClientSettings, ClientSettings settings,
      Bundle signInOptions, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
  }

  // The stand-in's client settings carry no sign-in options, so the bundle is empty.
  public static Bundle createBundleFromClientSettings(ClientSettings settings) {
    return new Bundle();
  }
}
