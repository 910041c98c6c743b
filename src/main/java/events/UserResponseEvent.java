/*
 * Carries the user's answer. Category and action are always set, and each longer constructor
 * chains to the two-argument one and adds either a yes/no flag or an image item.
 */
package events;

import network.ImageItem;

/**
 * The user's answer to a dialog: its category and action, yes/no, and the captcha item.
 */
public class UserResponseEvent {

  private final int category;
  private final int action;
  /**
   * False unless the boolean constructor set it.
   */
  private boolean active;
  /**
   * Null unless the ImageItem constructor set it.
   */
  private ImageItem value;

  public UserResponseEvent(int category, int action) {
    this.category = category;
    this.action = action;
  }

  public UserResponseEvent(int category, int action, ImageItem value) {
    this(category, action);
    this.value = value;
  }

  public UserResponseEvent(int category, int action, boolean active) {
    this(category, action);
    this.active = active;
  }

  public int getCategory() {
    return category;
  }

  public int getAction() {
    return action;
  }

  public boolean isActive() {
    return active;
  }

  public ImageItem getValue() {
    return value;
  }
}
