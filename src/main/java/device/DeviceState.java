package device;

import android.content.SharedPreferences;

/**
 * One persisted block of user settings, kept per device profile. Each value is the index of the
 * chosen segment on the settings page.
 */
public class DeviceState {

  static final int SPEED_METRIC = 0;
  static final int VOICE_ALERTS = 1;
  static final int VOICE_PACK = 2;
  static final int AUDIO_OUTPUT = 3;
  static final int AUDIO_MIX = 4;
  static final int BACK_BUTTON = 5;
  static final int ALARM_NOTIFY = 6;
  static final int ALARM_WAKEUP = 7;
  static final int GPS_SOURCE = 8;
  static final int TEACH_SUPPRESS = 9;
  static final int AUTO_UPDATES = 10;
  static final int START_ON_BOOT = 11;
  static final int COUNT = 12;
  private static final String[] KEYS = {"speedMetric", "voiceAlerts", "voicePack", "audioOutput",
      "audioMix", "backButton", "alarmNotify", "alarmWakeup", "gpsSource", "teachSuppress",
      "autoUpdates", "startOnBoot", "count"};

  final int code;
  private final int[] values = new int[KEYS.length];

  /** Reads the block of a profile; values never stored for it are taken from defaults. */
  DeviceState(SharedPreferences preferences, int code, DeviceState defaults) {
    this.code = code;
    for (int i = 0; i < KEYS.length; i++) {
      values[i] = preferences.getInt(code + "." + KEYS[i], defaults == null ? 0 : defaults.values[i]);
    }
  }

  void save(SharedPreferences.Editor editor) {
    for (int i = 0; i < KEYS.length; i++) {
      editor.putInt(code + "." + KEYS[i], values[i]);
    }
  }

  void set(int index, int value) {
    values[index] = value;
  }

  /** 0 km/h, 1 mph. */
  public int getSpeedMetric() {
    return values[SPEED_METRIC];
  }

  /** 0 female, 1 male. */
  public int getVoiceAlerts() {
    return values[VOICE_ALERTS];
  }

  /** 0 detailed, 1 simple. */
  public int getVoicePack() {
    return values[VOICE_PACK];
  }

  /** 0 all (alarm stream), 1 default (music stream). */
  public int getAudioOutput() {
    return values[AUDIO_OUTPUT];
  }

  /** 0 duck or pause other audio, 1 mix. */
  public int getAudioMix() {
    return values[AUDIO_MIX];
  }

  /** 0 minimize, 1 disconnect, 2 exit. */
  public int getBackButton() {
    return values[BACK_BUTTON];
  }

  /** 0 wake up and notify, 1 notify only. */
  public int getAlarmNotify() {
    return values[ALARM_NOTIFY];
  }

  /** 0 lasers and radars wake the app, 1 lasers only. */
  public int getAlarmWakeup() {
    return values[ALARM_WAKEUP];
  }

  /** 0 phone GPS, 1 device GPS. */
  public int getGpsSource() {
    return values[GPS_SOURCE];
  }

  public void setGpsSource(int source) {
    values[GPS_SOURCE] = source;
  }

  public int getTeachSuppress() {
    return values[TEACH_SUPPRESS];
  }

  public int getAutoUpdates() {
    return values[AUTO_UPDATES];
  }

  public int getStartOnBoot() {
    return values[START_ON_BOOT];
  }

  public int getCount() {
    return values[COUNT];
  }

  public void setCount(int count) {
    values[COUNT] = count;
  }
}
