/*
 * Keeps the current position while running is set. startGps registers this listener with the
 * platform GPS provider only when the source is 0 (the phone) and fine-location permission is
 * granted; otherwise positions arrive only through setFix. Every accepted position is stored,
 * marks AppState as fixed, goes to the SignalCallback and is posted as LocationEvent(1, location).
 * stopGps clears the position and those flags, calls onReset and posts LocationEvent(0, null).
 */
package gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import de.greenrobot.event.EventBus;
import device.ConnectionMonitor;
import events.LocationEvent;
import signals.SignalCallback;
import state.AppState;

/**
 * The position while a device is connected: from the phone's GPS (source 0) or from the fixes the
 * device sends (source 1). Each position goes to the suppression listener and, as a LocationEvent,
 * to the screens.
 */
public class GpsController implements LocationListener {

  private final Context context;
  private SignalCallback listener;
  private Location location;
  /**
   * Any value other than 0 leaves the platform provider unregistered.
   */
  private int gpsSource;
  private boolean running;

  public GpsController(Context context, ConnectionMonitor monitor) {
    this.context = context;
    gpsSource = monitor.getState().getGpsSource();
  }

  public void setGpsSource(int source) {
    gpsSource = source;
    // While running, a source change re-registers at once; switching from 0 to 1 just drops the
    // phone updates.
    if (running) {
      requestUpdates();
    }
  }

  public int getGpsSource() {
    return gpsSource;
  }

  public void setLocationListener(SignalCallback listener) {
    this.listener = listener;
  }

  public void startGps() {
    running = true;
    requestUpdates();
  }

  public void stopGps() {
    running = false;
    removeUpdates();
    // With no stored position, getGpsLabel returns null until the next accepted fix.
    location = null;
    AppState state = AppState.getInstance();
    state.speedUpdatingEnabled = false;
    state.gpsFixed = false;
    state.setGpsStatus(0);
    if (listener != null) {
      listener.onReset();
    }
    EventBus.getDefault().post(new LocationEvent(0, null));
  }

  /** A fix from the device's GPS receiver; used while the GPS source is the device. */
  public void setFix(int uid, double latitude, double longitude, float elevation) {
    Location fix = new Location("device");
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAltitude(elevation);
    fix.setTime(System.currentTimeMillis());
    onLocationChanged(fix);
  }

  /** The position attached to an alert, or null without a position. */
  public String getGpsLabel() {
    if (location == null) {
      return null;
    }
    // Locale.US keeps a decimal point whatever the phone's locale, giving five decimals such as
    // "48.13743, 11.57549".
    return String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
  }

  @Override
  public void onLocationChanged(Location location) {
    // Positions arriving after stopGps, from late platform callbacks or setFix, are dropped so the
    // cleared state stays cleared.
    if (!running) {
      return;
    }
    this.location = location;
    AppState state = AppState.getInstance();
    state.speedUpdatingEnabled = true;
    state.gpsFixed = true;
    state.setGpsStatus(1);
    if (listener != null) {
      listener.onLocation(location);
    }
    EventBus.getDefault().post(new LocationEvent(1, location));
  }

  private void requestUpdates() {
    // Removing first means a switch away from source 0 or a missing permission leaves no earlier
    // registration active.
    removeUpdates();
    if (gpsSource != 0 || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    try {
      LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // 1000 ms minimum interval and 0 m distance, so fixes keep coming while standing still;
      // callbacks run on the main looper.
      manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
    } catch (Exception e) {
      // A failed request is only printed; running stays true.
      e.printStackTrace();
    }
  }

  private void removeUpdates() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    manager.removeUpdates(this);
  }
}
