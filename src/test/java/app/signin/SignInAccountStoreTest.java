/*
 * Checks how SignInAccountStore finds the default account in a shared preferences file, where a
 * default id names an entry key that holds the account as JSON. Null is expected with nothing
 * stored, with only the id stored, and with an entry that is not JSON.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInAccountStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);

  @Test
  public void returnsStoredDefaultAccount() {
    // commit() writes synchronously, so the store built on the next line sees both values.
    prefs.edit().putString("defaultGoogleSignInAccount", "7").putString("googleSignInAccount:7", "{\"email\":\"a@b.example\"}").commit();
    assertEquals("a@b.example", new SignInAccountStore(context).getDefaultAccount().getEmail());
  }

  @Test
  public void noAccountWithoutDefaultIdEntryOrReadableEntry() {
    assertNull(new SignInAccountStore(context).getDefaultAccount());
    // The id now points at a key that has no entry yet.
    prefs.edit().putString("defaultGoogleSignInAccount", "7").commit();
    assertNull(new SignInAccountStore(context).getDefaultAccount());
    prefs.edit().putString("googleSignInAccount:7", "not json").commit();
    assertNull(new SignInAccountStore(context).getDefaultAccount());
  }
}
