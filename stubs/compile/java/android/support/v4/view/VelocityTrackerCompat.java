// Stands in for the old Android support library's android.support.v4.view.VelocityTrackerCompat, which is
// not served; slidinguppanel 3.4.0 was built against it. Only the members slidinguppanel calls, each passed
// on to the framework's VelocityTracker.
package android.support.v4.view;

import android.view.VelocityTracker;

public final class VelocityTrackerCompat {

  public static float getXVelocity(VelocityTracker tracker, int pointerId) {
    return tracker.getXVelocity(pointerId);
  }

  public static float getYVelocity(VelocityTracker tracker, int pointerId) {
    return tracker.getYVelocity(pointerId);
  }
}
