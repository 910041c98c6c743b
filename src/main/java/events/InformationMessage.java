/*
 * Pairs the id of the text to show with whether the line is visible.
 */
package events;

/**
 * An information line on the drive screen.
 */
public class InformationMessage {

  private final int textId;
  private final boolean visible;

  public InformationMessage(int textId, boolean visible) {
    this.textId = textId;
    this.visible = visible;
  }

  public int getTextId() {
    return textId;
  }

  public boolean isVisible() {
    return visible;
  }
}
