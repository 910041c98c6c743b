package logging;

import android.util.Log;

/**
 * The app's log, written through android.util.Log.
 */
public class AppLogger {

  public static void log(String tag, String message) {
    Log.d(tag, message);
  }
}
