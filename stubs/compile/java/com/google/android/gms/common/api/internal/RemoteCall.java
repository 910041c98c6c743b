// Stand-in for Google Play services' RemoteCall (Play services is not on these machines): the work a
// call does on a connected client.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

public interface RemoteCall<T, U> {
  void accept(T client, U source) throws RemoteException;
}
