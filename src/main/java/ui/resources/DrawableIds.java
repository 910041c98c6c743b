/*
 * Holds two integer identifiers as constants, assigned once in a static initializer.
 */
package ui.resources;

public final class DrawableIds {
  public static final int iconOn;
  public static final int iconOff;

  static {
    iconOn = 2131165263;
    iconOff = 2131165283;
  }
}
