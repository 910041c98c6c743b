package events;

import device.DeviceState;

/**
 * The settings block in force changed.
 */
public class DeviceStateEvent {

  private final DeviceState state;

  public DeviceStateEvent(DeviceState state) {
    this.state = state;
  }

  public DeviceState getState() {
    return state;
  }
}
