// Stand-in for Google Play services' GmsClient (Play services is not on these machines): binds the
// service that answers the client's start action in the Play services package and keeps its interface.
package com.google.android.gms.common.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

public abstract class GmsClient implements Api.Client {
  private final Context context;
  private final ConnectionCallbacks callbacks;
  private final OnConnectionFailedListener listener;
  private IInterface service;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      service = createServiceInterface(binder);
      callbacks.onConnected(null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      service = null;
      callbacks.onConnectionSuspended(ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
    }
  };

  protected GmsClient(Context context, Looper looper, int apiId, ClientSettings settings,
      ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
    this.context = context;
    this.callbacks = callbacks;
    this.listener = listener;
  }

  public void connect() {
    Intent intent = new Intent(getStartServiceAction()).setPackage("com.google.android.gms").putExtras(getGetServiceRequestExtraArgs());
    if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
    }
  }

  public IInterface getService() {
    return service;
  }

  // The stand-in binds the service directly, so the descriptor, the dynamic lookup and the minimum
  // version that a real client sends with its service request are not used.
  protected abstract String getServiceDescriptor();

  protected abstract String getStartServiceAction();

  protected boolean getUseDynamicLookup() {
    return false;
  }

  public int getMinApkVersion() {
    return 0;
  }

  protected abstract IInterface createServiceInterface(IBinder binder);

  public Feature[] getApiFeatures() {
    return new Feature[0];
  }

  protected Bundle getGetServiceRequestExtraArgs() {
    return new Bundle();
  }
}
