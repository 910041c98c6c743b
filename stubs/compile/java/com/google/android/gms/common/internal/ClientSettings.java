// Stand-in for Google Play services' ClientSettings (Play services is not on these machines). The
// stand-in clients read no settings from it.
package com.google.android.gms.common.internal;

public final class ClientSettings {
}
