/*
 * Checks that ConnectionFactory.buildClient, given the application, the main looper, default
 * client settings and sign-in options, returns a SignInClientImpl.
 */
package app.connection;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.SignInOptions;
import com.google.android.gms.signin.internal.SignInClientImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFactoryTest {
  @Test
  public void buildsSignInClient() {
    // Both trailing arguments are null, and only the type of the returned client is checked.
    assertTrue(new ConnectionFactory().buildClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(),
        new ClientSettings(), new SignInOptions(), null, null) instanceof SignInClientImpl);
  }
}
