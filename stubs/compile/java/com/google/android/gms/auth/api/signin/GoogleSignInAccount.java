// Stand-in for Google Play services' GoogleSignInAccount (the sign-in service is not rebuilt here): an
// account read from its stored JSON.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
  private final String email;

  private GoogleSignInAccount(String email) {
    this.email = email;
  }

  public static GoogleSignInAccount zab(String json) throws JSONException {
    return new GoogleSignInAccount(new JSONObject(json).optString("email", null));
  }

  public String getEmail() {
    return email;
  }
}
