/*
 * Receives the button chosen in showConfirmDialog, tagged with the caller's request code.
 */
package ble.protocol;

public interface ConfirmCallback {
  void onPositive(int requestCode);
  void onNegative(int requestCode);
}
