// Stand-in for Google Play services' client telemetry feature constants (Play services is not on these
// machines), under the library's own short names.
package com.google.android.gms.internal.base;

import com.google.android.gms.common.Feature;

public final class zad {
  public static final Feature zaa = new Feature("CLIENT_TELEMETRY", 1L);
  public static final Feature[] zab = {zaa};
}
