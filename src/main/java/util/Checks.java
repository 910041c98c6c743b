/*
 * Returns the reference unchanged, or throws NullPointerException when it is null.
 */
package util;

/**
 * Argument checks.
 */
public class Checks {

  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException("null reference");
    }
    return reference;
  }
}
