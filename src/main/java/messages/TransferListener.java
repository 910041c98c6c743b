package messages;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;

/**
 * Makes the service's alerts and keeps the alert history the screens show. Radar alerts carry the
 * pulse width; an ongoing radar alarm keeps the alert it started with.
 */
public class TransferListener {

  private final Context context;
  private ArrayList<Alert> alerts;
  private Alert radarAlert;
  private String radarText;
  private int radarPulseWidth;

  public TransferListener(Context context) {
    this.context = context;
  }

  public void init() {
    alerts = new ArrayList<>();
  }

  /** A history entry with the time it was made. */
  public Alert createAlert(String text) {
    return store(new Alert(text, time()));
  }

  /** A history entry with the time and the position it was seen at. */
  public Alert createAlertWithGps(String text, String locationLabel) {
    return store(new Alert(text, info(time(), locationLabel)));
  }

  /** A new radar band: a history entry. */
  public Alert createRadarAlert(String bandText, int pulseWidth, String locationLabel, int bandToken) {
    return store(createBandAlert(bandText, pulseWidth, locationLabel, bandToken));
  }

  /** A radar alert that is shown but not added to the history. */
  public Alert createBandAlert(String bandText, int pulseWidth, String locationLabel, int bandToken) {
    radarAlert = new Alert(bandText, info(time() + "  PW " + pulseWidth, locationLabel));
    radarText = bandText;
    radarPulseWidth = pulseWidth;
    return radarAlert;
  }

  /** The alert of the radar alarm still going on, or null when it is another one. */
  public Alert getOngoingRadarAlert(String bandText, int pulseWidth) {
    if (radarAlert != null && bandText.equals(radarText) && pulseWidth == radarPulseWidth) {
      return radarAlert;
    }
    return null;
  }

  /** The last history entry, shown again when the same message repeats. */
  public Alert getRepeatAlert() {
    return alerts.isEmpty() ? null : alerts.get(alerts.size() - 1);
  }

  /** The alert history. */
  public ArrayList<Alert> getAlerts() {
    return alerts;
  }

  public void clearAlerts() {
    alerts.clear();
  }

  private Alert store(Alert alert) {
    alerts.add(alert);
    return alert;
  }

  private String time() {
    return DateFormat.getTimeFormat(context).format(new Date());
  }

  private static String info(String text, String locationLabel) {
    return locationLabel == null ? text : text + "  " + locationLabel;
  }
}
