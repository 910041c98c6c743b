/*
 * Callback that is handed a button together with the resource id to bind it with.
 */
package ble.protocol;

import android.widget.Button;

public interface ButtonBinder {
  void bindButton(int resId, Button button);
}
