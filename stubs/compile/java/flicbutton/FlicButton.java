// Stand-in for the Flic button library (not served by any registry): a button grabbed from the Flic app.
package flicbutton;

import flic.FlicManager;

public class FlicButton {
  private final FlicManager manager;
  private final String buttonId;

  public FlicButton(FlicManager manager, String buttonId) {
    this.manager = manager;
    this.buttonId = buttonId;
  }

  public String getButtonId() {
    return buttonId;
  }

  // Asks the Flic app to broadcast this button's events named by flags (8 clicks and holds, 16 removal).
  public void registerListenForBroadcast(int flags) {
    manager.registerListenForBroadcast(buttonId, flags);
  }
}
