package events;

/**
 * The scan button can or cannot be pressed.
 */
public class PressableEvent {

  private final boolean pressable;

  public PressableEvent(boolean pressable) {
    this.pressable = pressable;
  }

  public boolean isPressable() {
    return pressable;
  }
}
