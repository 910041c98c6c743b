package signals;

import android.location.Location;

/**
 * The GPS listener (gps.GpsController.setLocationListener).
 */
public interface SignalCallback {
  /** A new position. */
  void onLocation(Location location);

  /** The position is lost. */
  void onReset();
}
