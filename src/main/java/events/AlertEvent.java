package events;

import messages.Alert;

/**
 * A new alert for the history.
 */
public class AlertEvent {

  private final Alert alarm;

  public AlertEvent(Alert alarm) {
    this.alarm = alarm;
  }

  public Alert getAlarm() {
    return alarm;
  }
}
