package pairing;

/**
 * A device packet made by the demo, in the same format as a DATA notification.
 */
public class PinEvent {

  public final byte[] payload;

  public PinEvent(byte[] payload) {
    this.payload = payload;
  }
}
