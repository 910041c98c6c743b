package events;

import app.radar.AlarmTracker;
import messages.Alert;
import radar.alarm.SuppressionTracker;

/**
 * A device packet for the screens: the raw frame, its unpacked body, the alert it made, the
 * GPS status (or mute mode) and the device mode, and for radar frames the tracker.
 */
public class PacketEvent {

  private final byte[] data;
  private byte[] body;
  private final Alert alarm;
  private final int gpsStatus;
  private final int deviceState;
  private AlarmTracker alarmTracker;

  public PacketEvent(byte[] data, Alert alarm, int gpsStatus, int deviceState) {
    this.data = data;
    this.alarm = alarm;
    this.gpsStatus = gpsStatus;
    this.deviceState = deviceState;
  }

  public PacketEvent(byte[] data, Alert alarm, int gpsStatus, int deviceState, AlarmTracker alarmTracker, SuppressionTracker track) {
    this(data, alarm, gpsStatus, deviceState);
    this.alarmTracker = alarmTracker;
  }

  public PacketEvent(byte[] data, byte[] body, Alert alarm, int gpsStatus, int deviceState) {
    this(data, alarm, gpsStatus, deviceState);
    this.body = body;
  }

  public byte[] getData() {
    return data;
  }

  public byte[] getBody() {
    return body;
  }

  public Alert getAlarm() {
    return alarm;
  }

  public int getGpsStatus() {
    return gpsStatus;
  }

  public int getDeviceState() {
    return deviceState;
  }

  public AlarmTracker getAlarmTracker() {
    return alarmTracker;
  }
}
