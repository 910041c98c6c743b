package events;

import android.net.Uri;

import java.util.ArrayList;

import app.radar.AlarmTracker;
import messages.Alert;

/**
 * The service's status echo: type (command code), the command's param (not kept), result
 * (accepted) and value, or for type 17 the radar tracker and the alert history, or for type 29 a
 * web page.
 */
public class ServiceEvent {

  private final int type;
  private int result;
  private int value;
  private AlarmTracker alarmTracker;
  private ArrayList<Alert> alarms;
  private Uri uri;

  public ServiceEvent(int type, int param, int result) {
    this.type = type;
    this.result = result;
  }

  public ServiceEvent(int type, int param, int result, int value) {
    this(type, param, result);
    this.value = value;
  }

  public ServiceEvent(int type, AlarmTracker alarmTracker, int value, ArrayList<Alert> alarms) {
    this.type = type;
    this.alarmTracker = alarmTracker;
    this.value = value;
    this.alarms = alarms;
  }

  public ServiceEvent(int type, Uri uri) {
    this.type = type;
    this.uri = uri;
  }

  public int getType() {
    return type;
  }

  public int getResult() {
    return result;
  }

  public int getValue() {
    return value;
  }

  public AlarmTracker getAlarmTracker() {
    return alarmTracker;
  }

  public ArrayList<Alert> getAlarms() {
    return alarms;
  }

  public Uri getUri() {
    return uri;
  }
}
