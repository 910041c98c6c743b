package events;

/**
 * Show (true) or hide (false) the PIN dialog.
 */
public class ScanToggleEvent {

  private final boolean active;

  public ScanToggleEvent(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }
}
