/*
 * Checks that both suppression strategies attach the given exception to the cause, and that the
 * fallback random SuppressionStrategy creates can draw.
 */
package util.suppress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.exception.compat.AddSuppressedStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric: Kotlin's Random reads android.os.Build, which only the sandbox can load.
@RunWith(RobolectricTestRunner.class)
public class SuppressionStrategyTest {
  @Test
  public void bothStrategiesAddSuppressedException() {
    // Each strategy must leave exactly the one given exception in the cause's suppressed list.
    for (SuppressionStrategy strategy : new SuppressionStrategy[] {new SuppressionStrategy(), new AddSuppressedStrategy()}) {
      Throwable cause = new Exception();
      Throwable exception = new Exception();
      strategy.addSuppressed(cause, exception);
      assertArrayEquals(new Throwable[] {exception}, cause.getSuppressed());
    }
  }

  @Test
  public void fallbackRandomDraws() {
    // nextInt(3, 4) draws from 3 inclusive up to 4 exclusive, so 3 is the only value it can
    // return.
    assertEquals(3, new SuppressionStrategy().createFallback().nextInt(3, 4));
  }
}
