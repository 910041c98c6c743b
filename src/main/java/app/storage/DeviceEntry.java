/*
 * Serializable record of one device, holding its address and name, an int that the accessors call
 * pin and the field calls rssi, and connected and enabled flags. A new entry starts enabled.
 * ConnectionStore saves these records inside its list and clears connected through
 * resetConnections.
 */
package app.storage;

import java.io.Serializable;

public class DeviceEntry implements Serializable {

    private String address;
    private String name;
    private int rssi;
    private boolean connected;
    private boolean enabled;

    public DeviceEntry(String address, String name, int rssi, boolean connected) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.connected = connected;
        this.enabled = true;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getPin() {
        return rssi;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConnected() { return connected; }

    public void setConnected(boolean connected) { this.connected = connected; }

    public void setPin(int pin) { this.rssi = pin; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
