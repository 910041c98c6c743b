package events;

/**
 * A device (or the demo) became active or inactive: the screen is kept on while it is.
 */
public class StateEvent {

  private final boolean keepScreenOn;

  public StateEvent(boolean keepScreenOn) {
    this.keepScreenOn = keepScreenOn;
  }

  public boolean isKeepScreenOn() {
    return keepScreenOn;
  }
}
