// Stand-in for the Flic button library (not served by any registry): thrown when the Flic app is not
// on the phone.
package flic;

public class FlicAppNotInstalledException extends RuntimeException {
  FlicAppNotInstalledException(String message) {
    super(message);
  }
}
