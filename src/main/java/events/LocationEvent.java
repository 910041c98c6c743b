/*
 * Pairs the type of location update with the location it carries.
 */
package events;

import android.location.Location;

/**
 * A location update: type 1 position, 0 none, 2 searching.
 */
public class LocationEvent {

  private final int type;
  private final Location location;

  public LocationEvent(int type, Location location) {
    this.type = type;
    this.location = location;
  }

  public int getType() {
    return type;
  }

  public Location getLocation() {
    return location;
  }
}
