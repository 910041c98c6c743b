package dialogs;

import android.content.Context;

import com.daimajia.numberprogressbar.NumberProgressBar;

/**
 * A title over a numbered bar that shows the device update progress in percent.
 */
public class UpdateProgressDialog extends MessageDialog {
  private NumberProgressBar progressBar;

  public UpdateProgressDialog(Context context, String title) {
    super(context, title, null, null);
    progressBar = new NumberProgressBar(context);
    layout.addView(progressBar);
  }

  public void setProgress(int progress) {
    progressBar.setProgress(progress);
  }
}
