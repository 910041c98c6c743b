// Stand-in for Google Play services' SignInOptions (the sign-in service is not rebuilt here).
package com.google.android.gms.signin;

public final class SignInOptions {
}
