// Stand-in for Google Play services' Api (Play services is not on these machines): names the builder of
// an API's client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Api<O> {
  private final AbstractClientBuilder<? extends GmsClient, O> clientBuilder;

  public <C extends GmsClient> Api(String name, AbstractClientBuilder<C, O> clientBuilder, ClientKey<C> clientKey) {
    this.clientBuilder = clientBuilder;
  }

  public AbstractClientBuilder<? extends GmsClient, O> getClientBuilder() {
    return clientBuilder;
  }

  public interface Client {
  }

  public static final class ClientKey<C extends Client> {
  }

  // A builder overrides the variant for the callbacks it is built with.
  public abstract static class AbstractClientBuilder<T extends Client, O> {
    public T buildClient(Context context, Looper looper, ClientSettings settings, O options,
        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
      throw new UnsupportedOperationException("buildClient with GoogleApiClient callbacks is not implemented");
    }

    public T buildClient(Context context, Looper looper, ClientSettings settings, O options,
        ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
      throw new UnsupportedOperationException("buildClient with internal callbacks is not implemented");
    }
  }
}
