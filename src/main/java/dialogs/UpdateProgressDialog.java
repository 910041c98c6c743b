package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

/**
 * A title over a numbered bar that shows the device update progress in percent.
 */
public class UpdateProgressDialog extends Dialog {
  private NumberProgressBar progressBar;

  public UpdateProgressDialog(Context context, String title) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setCancelable(false);

    int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(padding, padding, padding, padding);

    TextView titleView = new TextView(context);
    titleView.setTextSize(20);
    titleView.setText(title);
    layout.addView(titleView);

    progressBar = new NumberProgressBar(context);
    layout.addView(progressBar);
    setContentView(layout);
  }

  public void setProgress(int progress) {
    progressBar.setProgress(progress);
  }
}
