// Stand-in for Google Play services' TaskApiCall (Play services is not on these machines): a remote call
// and the client features it needs.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskApiCall<A extends Api.Client, ResultT> {
  private final RemoteCall<A, TaskCompletionSource<ResultT>> remoteCall;
  private final Feature[] features;

  private TaskApiCall(RemoteCall<A, TaskCompletionSource<ResultT>> remoteCall, Feature[] features) {
    this.remoteCall = remoteCall;
    this.features = features;
  }

  public static <A extends Api.Client, ResultT> Builder<A, ResultT> builder() {
    return new Builder<>();
  }

  public Feature[] getFeatures() {
    return features;
  }

  public void doExecute(A client, TaskCompletionSource<ResultT> source) throws RemoteException {
    remoteCall.accept(client, source);
  }

  public static final class Builder<A extends Api.Client, ResultT> {
    private RemoteCall<A, TaskCompletionSource<ResultT>> remoteCall;
    private Feature[] features = new Feature[0];

    public Builder<A, ResultT> run(RemoteCall<A, TaskCompletionSource<ResultT>> remoteCall) {
      this.remoteCall = remoteCall;
      return this;
    }

    public Builder<A, ResultT> setFeatures(Feature... features) {
      this.features = features;
      return this;
    }

    // The stand-in never resolves missing features: a call whose features the client lacks fails.
    public Builder<A, ResultT> setAutoResolveMissingFeatures(boolean autoResolve) {
      return this;
    }

    public TaskApiCall<A, ResultT> build() {
      return new TaskApiCall<>(remoteCall, features);
    }
  }
}
