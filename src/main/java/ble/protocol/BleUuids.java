/*
 * Fixed Bluetooth LE UUIDs for the device's GATT services and characteristics, plus role names
 * that alias them. The 0x2902 UUID is the standard Client Characteristic Configuration descriptor,
 * which a client writes to enable notifications. The 0x6570 UUID is a 16-bit id in the Bluetooth
 * base UUID, aliased as SCAN_SERVICE.
 */
package ble.protocol;

import java.util.UUID;

public class BleUuids {
  public static final UUID primaryServiceUuid = UUID.fromString("7fa87280-a560-45a1-ab47-d74b6517b8ee");
  public static final UUID primaryCharUuid = UUID.fromString("cec33b8e-8ba0-4790-bf13-f00f2ebc757e");

  public static final UUID secondaryServiceUuid = UUID.fromString("7fa87482-a560-45a1-ab47-d74b6517b8ee");
  public static final UUID otaCharUuid = UUID.fromString("f9add8bc-38df-47a3-80b7-3a0c3cc489b8");

  public static final UUID statusCharUuid = UUID.fromString("7fa87381-a560-45a1-ab47-d74b6517b8ee");
  public static final UUID commandCharUuid = UUID.fromString("7fa88583-a560-45a1-ab47-d74b6517b8ee");
  public static final UUID dataCharUuid = UUID.fromString("7fa89683-a560-45a1-ab47-d74b6517b8ee");
  public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public static final UUID customServiceUuid = UUID.fromString("00006570-0000-1000-8000-00805f9b34fb");

  /**
   * Each role name points at one raw UUID, and an ALT name gives a second UUID for the same role.
   */
  public static final UUID SERVICE = primaryServiceUuid;
  public static final UUID SCAN_SERVICE = customServiceUuid;
  public static final UUID PIN_CHARACTERISTIC = statusCharUuid;
  public static final UUID PIN_CHARACTERISTIC_ALT = secondaryServiceUuid;
  public static final UUID DATA_CHARACTERISTIC = dataCharUuid;
  public static final UUID DATA_CHARACTERISTIC_ALT = commandCharUuid;
  public static final UUID AUX_CHARACTERISTIC = otaCharUuid;
  public static final UUID AUX_CHARACTERISTIC_ALT = primaryCharUuid;
}
