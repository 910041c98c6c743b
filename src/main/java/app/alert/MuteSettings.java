package app.alert;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrano.alpconnect.application.MyApplication;

/**
 * The mute state: the level the mute button cycles through (0 no mute, 1 PDC mute, 2 mute), kept
 * in the preferences, and the mode in force, which is that level or 3, a temporary (blinking)
 * mute during an alarm.
 */
public class MuteSettings {

  private static MuteSettings instance;
  private final SharedPreferences preferences;
  private int level;
  private int mode;
  // the temporary mute is latched to the radar band it was set for
  private boolean forced;

  private MuteSettings() {
    preferences = MyApplication.getInstance().getSharedPreferences("MuteSettings", Context.MODE_PRIVATE);
    level = preferences.getInt("level", 0);
    mode = level;
  }

  /** Loads the stored mute level. */
  public static synchronized void initialize() {
    instance = new MuteSettings();
  }

  public static synchronized MuteSettings getInstance() {
    if (instance == null) {
      initialize();
    }
    return instance;
  }

  public int getMuteMode() {
    return mode;
  }

  public void setMuteMode(int mode, boolean forced) {
    this.mode = mode;
    this.forced = forced;
  }

  /** Next level 0, 1, 2, 0..., which is then in force. */
  public int cycleMode() {
    level = (level + 1) % 3;
    preferences.edit().putInt("level", level).apply();
    clearMute();
    return level;
  }

  /** Goes back from the temporary mute to the stored level, which it returns. */
  public int getMuteLevel() {
    clearMute();
    return level;
  }

  /** A temporary mute is in force. */
  public boolean isMuteOn() {
    return mode == 3;
  }

  public boolean isBlinking() {
    return mode == 3;
  }

  public void startBlinking() {
    mode = 3;
  }

  public boolean isMuteForced() {
    return forced;
  }

  public void clearMuteFlag() {
    forced = false;
  }

  /** A warning is not held back by a mute latched to its band. */
  public void applyWarning() {
    forced = false;
  }

  /** The alarm is over: the temporary mute ends. */
  public void resetSuppress() {
    clearMute();
  }

  public void clearMute() {
    mode = level;
    forced = false;
  }

  /** Alarm sounds play unless muted. */
  public boolean isAlertsEnabled() {
    return mode != 2 && mode != 3;
  }

  /** Parking beeps play only without any mute. */
  public boolean isAutoMuteEnabled() {
    return mode == 0;
  }
}
