package state;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.ble.BlePeripheral;
import firmware.FirmwareUpdater;

/**
 * Process-wide connection and screen state, shared by the service and the screens, with the
 * handler on the main looper.
 */
public class AppState {

  private static AppState instance;

  private Handler handler;
  private BlePeripheral currentPeripheral;
  public ArrayList<BlePeripheral> peripherals = new ArrayList<BlePeripheral>();

  // device/car mode 0, 1, 2; 3 = none
  public int deviceMode = 3;
  // 0 idle, 1 scanning
  public int scanMode;
  // radar profile, 0x7F = unknown
  public int radarProfile = 0x7F;
  // device profile, 0x7F = unknown
  public int defaultProfile = 0x7F;
  // current alarm kind (0x90 type byte or radar priority) and its level
  public int alertMode;
  public int alertCode = -1;
  public boolean alertActive;
  public boolean radarProfileRequested;
  public boolean radarProfileLongPress;
  public boolean deviceProfileRequested;
  public boolean gpsFixed;
  // the device has its own GPS receiver
  public boolean gpsAvailable;
  public int muteFrequency = -1;
  public int lastFrequency = -1;
  public int lastFlags;
  public int alarmLevel;
  public boolean muteToggle;
  // show the background-location hint
  public boolean showBackgroundLocationHint;
  public boolean demoActive;
  public boolean speedUpdatingEnabled;
  public boolean followLocation = true;
  public boolean showPoints = true;
  public boolean backgroundLocationAsked;
  public byte model;

  private int gpsStatus;
  private boolean bluetoothEnabled;
  private boolean bluetoothEnableRequested;
  private int pinDialogState;
  private int pin = -1;
  private int page;
  private boolean activityActive;
  private long deviceVersion;
  private String versionString;
  private String subVersion;
  private String fullVersion;
  private int hardwareRev;
  private int hardwareMinor;
  private String serialNumber;
  private int region = -1;

  public static synchronized AppState getInstance() {
    if (instance == null) {
      instance = new AppState();
    }
    return instance;
  }

  public synchronized void init() {
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper());
    }
  }

  public Handler getHandler() {
    init();
    return handler;
  }

  public BlePeripheral getCurrentPeripheral() {
    return currentPeripheral;
  }

  public void setCurrentPeripheral(BlePeripheral peripheral) {
    currentPeripheral = peripheral;
  }

  /** Connection state of the current peripheral, 0 when there is none. */
  public int getState() {
    return currentPeripheral == null ? 0 : currentPeripheral.getConnectionState();
  }

  public boolean isDeviceConnected() {
    return currentPeripheral != null && currentPeripheral.isActiveState();
  }

  public boolean isBusy() {
    return FirmwareUpdater.getInstance().isActive();
  }

  /** Alarm tracking back to idle. */
  public void resetState() {
    alertMode = 0;
    alertCode = -1;
    alertActive = false;
    resetAlarmState();
  }

  /** Radar tracking of the last alarm; the alert kind and code stay. */
  public void resetAlarmState() {
    lastFrequency = -1;
    lastFlags = 0;
    alarmLevel = 0;
  }

  public void clearAlarmData() {
    muteFrequency = -1;
    muteToggle = false;
    resetAlarmState();
  }

  /** Data read from the device on this connection. */
  public void resetConnectionData() {
    deviceVersion = 0;
    versionString = null;
    subVersion = null;
    fullVersion = null;
    hardwareRev = 0;
    hardwareMinor = 0;
    radarProfile = 0x7F;
    defaultProfile = 0x7F;
    gpsFixed = false;
    gpsAvailable = false;
    radarProfileRequested = false;
    radarProfileLongPress = false;
    deviceProfileRequested = false;
  }

  /** 0 hidden, 1 fix, 2 searching, 100 unchanged. */
  public int getGpsStatus() {
    return gpsStatus;
  }

  public void setGpsStatus(int status) {
    if (status != 100) {
      gpsStatus = status;
    }
  }

  public boolean isBluetoothEnabled() {
    return bluetoothEnabled;
  }

  public void setBluetoothEnabled(boolean enabled) {
    bluetoothEnabled = enabled;
  }

  public boolean isBluetoothEnableRequested() {
    return bluetoothEnableRequested;
  }

  public void setBluetoothEnableRequested(boolean requested) {
    bluetoothEnableRequested = requested;
  }

  public int getPinDialogState() {
    return pinDialogState;
  }

  public void setPinDialogState(int state) {
    pinDialogState = state;
  }

  /** PIN typed by the user, -1 = none. */
  public int getPin() {
    return pin;
  }

  public void setPin(int pin) {
    this.pin = pin;
  }

  public int getPage() {
    return page;
  }

  public void setPage(int page) {
    this.page = page;
  }

  public void setActivityActive(boolean active) {
    activityActive = active;
  }

  /** Packed major << 16 | minor << 8 | sub. */
  public long getDeviceVersion() {
    return deviceVersion;
  }

  public void setDeviceVersion(long version) {
    deviceVersion = version;
  }

  public int getFirmwareMajor() {
    return (int) (deviceVersion >> 16) & 0xFF;
  }

  public int getFirmwareMinor() {
    return (int) (deviceVersion >> 8) & 0xFF;
  }

  public void setVersionString(String text) {
    versionString = text;
  }

  public void setSubVersion(String text) {
    subVersion = text;
  }

  public void setFullVersion(String text) {
    fullVersion = text;
  }

  public void setHardwareRev(int rev) {
    hardwareRev = rev;
  }

  public void setHardwareMinor(int minor) {
    hardwareMinor = minor;
  }

  /** Basic firmware sends its version without the hardware revision bytes. */
  public boolean isBasicFirmware() {
    return hardwareRev == 0 && hardwareMinor == 0;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serial) {
    serialNumber = serial;
  }

  /** Region code from the serial's 8th character, -1 = unknown. */
  public int getRegion() {
    return region;
  }

  public void setRegion(int region) {
    this.region = region;
  }

  public boolean isCompactModel() {
    return model == 5 || model == 6;
  }
}
