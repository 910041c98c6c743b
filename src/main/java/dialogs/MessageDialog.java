/*
 * Builds the dialog's whole view in code, as a vertical layout with the title first, then the info
 * line and then the button, each added only when its text is not null. A subclass can add more
 * views below these through the layout.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title with an optional info line and an optional single button. Without a button it is a wait
 * message that only the app dismisses.
 */
public class MessageDialog extends Dialog {
  /**
   * Protected so that a subclass can append its own views after this constructor has run.
   */
  protected final LinearLayout layout;

  public MessageDialog(Context context, String title, String buttonText, String info, final ButtonCallback callback) {
    super(context);
    // This must come before setContentView, since Android rejects window features once content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Back and outside touches do not close the dialog, so only dismiss or the callback can end
    // it.
    setCancelable(false);

    // 16 dp in pixels; at density 2.0 this gives 32 px, and the cast drops any fraction.
    int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
    layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(padding, padding, padding, padding);

    TextView titleView = new TextView(context);
    titleView.setTextSize(20);
    titleView.setText(title);
    layout.addView(titleView);

    if (info != null) {
      TextView infoView = new TextView(context);
      infoView.setText(info);
      layout.addView(infoView);
    }

    if (buttonText != null) {
      final Button button = new Button(context);
      button.setText(buttonText);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // With a null callback the button is shown but does nothing when pressed.
          if (callback != null) {
            callback.onButtonClick(button);
          }
        }
      });
      layout.addView(button);
    }
    setContentView(layout);
  }

  public MessageDialog(Context context, String title, String buttonText, ButtonCallback callback) {
    this(context, title, buttonText, null, callback);
  }
}
