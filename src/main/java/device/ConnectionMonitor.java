package device;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.application.MyApplication;

import events.SegmentSelectedEvent;

/**
 * The settings store: the block of user settings for the device profile in force, kept in the
 * app's preferences so it survives a restart.
 */
public class ConnectionMonitor {

  private static final String PROFILE = "profile";
  private static ConnectionMonitor instance;
  private SharedPreferences preferences;
  private DeviceState state;

  public static synchronized ConnectionMonitor getInstance() {
    if (instance == null) {
      instance = new ConnectionMonitor();
    }
    return instance;
  }

  /** Loads the stored settings. */
  public synchronized void start() {
    preferences = MyApplication.getInstance().getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
    state = new DeviceState(preferences, preferences.getInt(PROFILE, 0x7F), null);
  }

  public DeviceState getState() {
    return state;
  }

  /** Switches to the block of a device profile; a profile seen first starts from the current values. */
  public synchronized DeviceState getStateByCode(int code) {
    if (code != state.code) {
      state = new DeviceState(preferences, code, state);
      save();
    }
    return state;
  }

  /** Applies a chosen settings segment and stores it. */
  public synchronized DeviceState getStateFor(SegmentSelectedEvent event) {
    int[] segments = {R.id.speedMetricSegmentedView, R.id.voiceAlertsSegmentedView,
        R.id.voicePackSegmentedView, R.id.audioOutputSegmentedView, R.id.audioMixSegmentedView,
        R.id.backButtonFunctionalitySegmentedView, R.id.alarmNotifyOptionSegmentedView,
        R.id.alarmWakeupOptionSegmentedView, R.id.gpsSourceOptionSegmentedView,
        R.id.teachSuppressOptionSegmentedView, R.id.autoUpdatesOptionSegmentedView,
        R.id.startOnBootOptionSegmentedView};
    for (int i = 0; i < segments.length; i++) {
      if (segments[i] == event.getViewId()) {
        state.set(i, event.getSelection());
        save();
      }
    }
    return state;
  }

  public synchronized void save() {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(PROFILE, state.code);
    state.save(editor);
    editor.apply();
  }

  /** A speed in m/s in the chosen unit (km/h or mph), rounded. */
  public int convertSpeed(float metersPerSecond) {
    float factor = state.getSpeedMetric() == 0 ? 3.6f : 2.23694f;
    return Math.round(metersPerSecond * factor);
  }
}
