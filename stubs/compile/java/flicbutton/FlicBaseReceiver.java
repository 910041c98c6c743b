// Stand-in for the Flic button library (not served by any registry): decodes the broadcast the Flic app
// sends for a button event, once the Flic app confirms it sent it.
package flicbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flic.FlicManager;
import flic.FlicManagerInitializedCallback;

public abstract class FlicBaseReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(final Context context, final Intent intent) {
    // The broadcast may start the process before anything set the app credentials.
    onRequestAppCredentials(context);
    FlicManager.getInstance(context, new FlicManagerInitializedCallback() {
      @Override
      public void onInitialized(FlicManager manager) {
        if (!manager.validateIntent(intent)) {
          return;
        }
        FlicButton button = new FlicButton(manager, intent.getStringExtra("buttonId"));
        String event = intent.getStringExtra("event");
        if ("REMOVED".equals(event)) {
          onButtonRemoved(context, button);
        } else {
          onButtonSingleOrDoubleClickOrHold(context, button, intent.getBooleanExtra("wasQueued", false), intent.getIntExtra("timeDiff", 0),
              "SINGLE_CLICK".equals(event), "DOUBLE_CLICK".equals(event), "HOLD".equals(event));
        }
      }
    });
  }

  protected abstract void onRequestAppCredentials(Context context);

  // Called when the button was removed in the Flic app.
  public abstract void onButtonRemoved(Context context, FlicButton button);

  public abstract void onButtonSingleOrDoubleClickOrHold(Context context, FlicButton button, boolean wasQueued, int timeDiff,
      boolean isSingleClick, boolean isDoubleClick, boolean isHold);
}
