/*
 * Static helpers for the device protocol and the UI. They build and reorder byte arrays, pack
 * multi-byte values, test bits, and look up region and model names. Others check the network and
 * IME actions, and a confirm dialog reports its button to a ConfirmCallback with the caller's
 * request code. initModelNames must run before getModelName returns anything but Unknown.
 */
package ble.protocol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.application.MyApplication;

import java.math.BigInteger;
import java.util.Random;

public class AppUtils {
  private static String[] modelNames;

  public static byte[] padBytes(byte[] source, int amount) {
    // Appends amount bytes of 0xFF; for example, [1, 2] padded by 2 gives [1, 2, -1, -1].
    byte[] out = new byte[source.length + amount];
    System.arraycopy(source,0,out,0,source.length);
    for(int i = source.length; i < out.length; ++i) {
      out[i] = -1;
    }
    return out;
  }

  public static int randomTransactionId() {
    // nextInt(65533) gives 0 to 65532, so ids run from 1 to 65533 and are never 0.
    return new Random().nextInt(65533) + 1;
  }

  public static String regionName(int regionId) {
    Context context = MyApplication.getInstance().getApplicationContext();
    switch (regionId) {
      case 0x03:
        return context.getString(R.string.REGION_AUSTRALIA);

      case 0x00:
        return context.getString(R.string.REGION_FACTORY);

      case 0x04:
        return context.getString(R.string.REGION_AFRICA);

      case 0x01:
        return context.getString(R.string.REGION_EUROPE);

      case 0x05:
        return context.getString(R.string.REGION_SOUTH_AMERICA);

      case 0x02: {
        return context.getString(R.string.REGION_NORTH_AMERICA);
      }
      default:
        // Any unlisted region id shows the not-available string.
        return context.getString(R.string.NOT_AVAILABLE);
    }
  }

  public static int packTwoBytes(int high, int low) {
    // Inputs must be 0 to 255 for a plain two-byte result; for example, 0x12 and 0x34 give 0x1234
    // = 4660.
    return (high << 8) + low;
  }

  public static long packThreeBytes(int highest, int middle, int lowest) {
    // Casting to long before shifting keeps the top byte from overflowing an int; for example, 1,
    // 2, 3 gives 0x010203 = 66051.
    return ((long) highest << 16) + ((long) middle << 8) + lowest;
  }

  public static void initModelNames() {
    modelNames = new String[7];
    modelNames[0] = "Unknown";
    modelNames[1] = "X";
    modelNames[2] = "K";
    modelNames[3] = "Unknown";
    modelNames[4] = "Ka";
    modelNames[5] = "POP";
    modelNames[6] = "MTR";
  }

  public static byte[] intToBytes(int value) {
    byte[] bytes = new byte[4];
    // Big-endian order: 0x01020304 gives [1, 2, 3, 4].
    bytes[3] = (byte) (value & 0xFF);
    bytes[2] = (byte) ((value >> 8) & 0xFF);
    bytes[1] = (byte) ((value >> 16) & 0xFF);
    bytes[0] = (byte) ((value >> 24) & 0xFF);
    return bytes;
  }

  public static boolean isBitSet(int number, int position) {
    // Position 0 is the lowest bit; for example, 5 has bits 0 and 2 set.
    int mask = 1 << position;
    return (number & mask) != 0;
  }

  public static boolean isClose(int x, int y) {
    // The difference must be under 15: 10 and 24 are close, 10 and 25 are not.
    return Math.abs(x - y) < 15;
  }

  public static boolean isNetworkConnected() {
    ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // No connectivity service or no active network both count as offline.
    if (cm == null) {
      return false;
    } else {
      NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
      if (activeNetworkInfo == null) {
        return false;
      } else {
        return activeNetworkInfo.isConnected();
      }
    }
  }

  public static boolean isSubmitAction(int actionId) {
    switch (actionId) {
      case EditorInfo.IME_ACTION_GO:
      case EditorInfo.IME_ACTION_SEND:
      case EditorInfo.IME_ACTION_DONE:
        return true;

      case EditorInfo.IME_ACTION_UNSPECIFIED:
      case EditorInfo.IME_ACTION_NONE:
      case EditorInfo.IME_ACTION_SEARCH:
      case EditorInfo.IME_ACTION_NEXT:
      default:
        return false;
    }
  }

  private static void confirmPositive(ConfirmCallback callback, int requestCode, DialogInterface dialog, int which) {
    // The dialog and button index are ignored; only the request code reaches the callback.
    callback.onPositive(requestCode);
  }

  private static void confirmNegative(ConfirmCallback callback, int requestCode, DialogInterface dialog, int which) {
    callback.onNegative(requestCode);
  }

  public static String getModelName(int index) {
    // An index outside 0 to 6, or a table not yet filled, is logged and gives Unknown.
    try {
      return modelNames[index];
    } catch (Exception e) {
      e.printStackTrace();
      return "Unknown";
    }
  }

  public static byte[] dropBytes(byte[] source, int amount) {
    // Drops the first amount bytes, so [a, b, c] with 1 gives [b, c]; amount must not exceed the
    // length.
    byte[] out = new byte[source.length - amount];
    System.arraycopy(source, amount, out, 0, out.length);
    return out;
  }

  public static void reverseBytes(byte[] bytes) {
    if (bytes == null) {
      return;
    }
    int right = bytes.length - 1;
    // Swaps from both ends toward the middle in place; a null array is left alone.
    for (int left = 0; right > left; ++left) {
      byte temp = bytes[right];
      bytes[right] = bytes[left];
      bytes[left] = temp;
      --right;
    }
  }

  public static byte[] shortToBytes(short value) {
    byte[] bytes = new byte[2];
    // Big-endian order: 0x1234 gives [0x12, 0x34].
    bytes[1] = (byte) (value & 0xFF);
    bytes[0] = (byte) ((value >> 8) & 0xFF);
    return bytes;
  }

  public static void showConfirmDialog(int requestCode, Context context, int titleResId, int messageResId, int positiveResId, int negativeResId, ConfirmCallback resolver) {
    Resources resources = context.getResources();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Not cancelable, so only a button closes the dialog and a callback always fires.
    builder.setCancelable(false);
    builder.setTitle(resources.getString(titleResId));
    builder.setMessage(resources.getString(messageResId));
    builder.setPositiveButton(resources.getString(positiveResId), (dialog, which) -> confirmPositive(resolver, requestCode, dialog, which));
    // A negative resource id of 0 shows only the positive button.
    if (negativeResId != 0) {
      builder.setNegativeButton(resources.getString(negativeResId), (dialog, which) -> confirmNegative(resolver, requestCode, dialog, which));
    }
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public static byte[] decimalStringToBytes(String value) {
    if (value.length() == 0) {
      return null;
    }
    BigInteger bigInt = new BigInteger(value);
    // toByteArray gives big-endian two's complement with a leading zero byte when the top bit is
    // set, and reversing makes it little-endian. For example, 255 gives [0x00, 0xFF], then [0xFF,
    // 0x00].
    byte[] out = bigInt.toByteArray();
    reverseBytes(out);
    return out;
  }

  // degrees holds DDDMM, minutes holds thousandths of a minute
  public static double convertCoordinate(short degrees, short minutes) {
    // For example, degrees 4530 and minutes 500 give 45 + (30 + 0.5) / 60 = 45.5083. For -4530
    // both parts of the remainder turn negative, giving -45.5083.
    int deg = degrees / 100;
    double min = degrees % 100;
    double sec = minutes / 1000.0;
    if (deg < 0)
      sec *= -1.0;
    return deg + (min + sec) / 60.0;
  }

  public static Boolean isSameVersion(long packed, int major, int minor, int patch) {
    // Expects the packThreeBytes layout; for example, 0x010203 matches version 1, 2, 3.
    return major == (int) (packed >> 16 & 0xFFL)
            && minor == (int) (packed >> 8 & 0xFFL)
            && patch == (int) (packed & 0xFFL);
  }
}
