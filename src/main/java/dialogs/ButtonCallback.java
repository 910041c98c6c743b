package dialogs;

import android.widget.Button;

/**
 * Told when the button of a MessageDialog is pressed.
 */
public interface ButtonCallback {
  void onButtonClick(Button button);
}
