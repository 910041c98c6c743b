/*
 * Mode and peripheral are fixed when the event is made. The mute mode is set afterwards through
 * its setter and stays 0 until then.
 */
package events;

import app.ble.BlePeripheral;

/**
 * The connection state changed: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting,
 * 4 verified, 5 powered.
 */
public class ModeEvent {

  private final int mode;
  private final BlePeripheral peripheral;
  private int muteMode;

  public ModeEvent(int mode, BlePeripheral peripheral) {
    this.mode = mode;
    this.peripheral = peripheral;
  }

  public int getMode() {
    return mode;
  }

  public BlePeripheral getPeripheral() {
    return peripheral;
  }

  public void setMuteMode(int muteMode) {
    this.muteMode = muteMode;
  }
}
