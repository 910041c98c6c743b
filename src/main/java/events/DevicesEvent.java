/*
 * The list is held by reference, so it reflects any later changes the sender makes to it.
 */
package events;

import java.util.ArrayList;

import app.ble.BlePeripheral;

/**
 * The list of found devices changed.
 */
public class DevicesEvent {

  private final ArrayList<BlePeripheral> devices;

  public DevicesEvent(ArrayList<BlePeripheral> devices) {
    this.devices = devices;
  }

  public ArrayList<BlePeripheral> getDevices() {
    return devices;
  }
}
