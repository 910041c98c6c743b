// Stand-in for Google Play services' GoogleApi (Play services is not on these machines): builds the
// API's client, connects it and runs calls on it once it is connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class GoogleApi<O> {
  private final Context context;
  private final Api<O> api;
  private final O options;
  private final List<PendingCall<?, ?>> waiting = new ArrayList<>();
  private GmsClient client;
  private boolean connected;

  /**
   * The settings argument is ignored in this stub, whereas the Play services GoogleApi takes its
   * looper and exception mapping from it.
   */
  public GoogleApi(Context context, Api<O> api, O options, Settings settings) {
    this.context = context;
    this.api = api;
    this.options = options;
  }

  public <A extends Api.Client, TResult> Task<TResult> doBestEffortWrite(TaskApiCall<A, TResult> call) {
    PendingCall<A, TResult> pending = new PendingCall<>(call);
    if (connected) {
      pending.run(client);
    } else {
      waiting.add(pending);
      if (client == null) {
        Callbacks callbacks = new Callbacks();
        client = api.getClientBuilder().buildClient(context, context.getMainLooper(), new ClientSettings(), options, callbacks, callbacks);
        client.connect();
      }
    }
    return pending.source.getTask();
  }

  private final class Callbacks implements ConnectionCallbacks, OnConnectionFailedListener {
    @Override
    public void onConnected(Bundle connectionHint) {
      connected = true;
      for (PendingCall<?, ?> pending : waiting) {
        pending.run(client);
      }
      waiting.clear();
    }

    @Override
    public void onConnectionSuspended(int cause) {
      connected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
      client = null;
      for (PendingCall<?, ?> pending : waiting) {
        pending.source.setException(new ApiException(new Status(result.getErrorCode())));
      }
      waiting.clear();
    }
  }

  private static final class PendingCall<A extends Api.Client, TResult> {
    final TaskApiCall<A, TResult> call;
    final TaskCompletionSource<TResult> source = new TaskCompletionSource<>();

    PendingCall(TaskApiCall<A, TResult> call) {
      this.call = call;
    }

    @SuppressWarnings("unchecked")
    void run(GmsClient client) {
      for (Feature feature : call.getFeatures()) {
        if (!Arrays.asList(client.getApiFeatures()).contains(feature)) {
          source.setException(new UnsupportedApiCallException(feature));
          return;
        }
      }
      try {
        call.doExecute((A) client, source);
      } catch (RemoteException e) {
        source.setException(e);
      }
    }
  }

  public static class Settings {
    public static final Settings DEFAULT_SETTINGS = new Settings();
  }
}
