package events;

/**
 * Show or hide the background-location hint.
 */
public class LocationPermissionEvent {

  public final boolean visible;

  public LocationPermissionEvent(boolean visible) {
    this.visible = visible;
  }
}
