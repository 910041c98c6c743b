package pairing;

import android.os.Handler;

import com.norrano.alpconnect.service.BleService;

import java.util.Arrays;

import ble.protocol.PacketCodec;
import de.greenrobot.event.EventBus;
import state.AppState;

/**
 * The demo: plays a drive with a laser alarm, a radar alarm and a warning by posting the device
 * packets one a second, then hands itself back to the service.
 */
public class PairingSession {

  private static final long STEP = 1000;

  // short frames {0x90, type, level}; a long frame {type, raw payload...} when the first byte is
  // below 0x80 (type 0x09: one radar alarm record, K band, idle, hostile, 24150, PW 600)
  private static final int[][] SCRIPT = {
      {0x90, 0x03, 0x00}, {0x90, 0x03, 0x00},
      {0x90, 0x06, 0x10}, {0x90, 0x06, 0x10}, {0x90, 0x06, 0x10},
      {0x90, 0x03, 0x00},
      {0x09, 0x02, 0x01, 0x00, 0x04, 0x5E, 0x56, 0x02, 0x58, 0x03, 0x01, 0x00, 0x05},
      {0x09, 0x02, 0x02, 0x00, 0x04, 0x5E, 0x56, 0x02, 0x58, 0x05, 0x01, 0x00, 0x05},
      {0x09, 0x02, 0x03, 0x00, 0x04, 0x5E, 0x56, 0x02, 0x58, 0x07, 0x01, 0x00, 0x05},
      {0x90, 0x03, 0x00},
      {0x90, 0x04, 0x01},
      {0x90, 0x02, 0x00},
      {0x90, 0x68, 0x00}
  };

  private final BleService service;
  private final Handler handler;
  private final Runnable step;
  private int index;
  private boolean active;

  public PairingSession(BleService service) {
    this.service = service;
    handler = AppState.getInstance().getHandler();
    step = this::next;
  }

  public boolean isActive() {
    return active;
  }

  public void start() {
    index = 0;
    active = true;
    AppState.getInstance().demoActive = true;
    handler.post(step);
  }

  public void stop() {
    active = false;
    handler.removeCallbacks(step);
  }

  public void release() {
    AppState.getInstance().demoActive = false;
  }

  private void next() {
    if (index >= SCRIPT.length) {
      active = false;
      service.releasePairing();
      return;
    }
    EventBus.getDefault().post(new PinEvent(frame(SCRIPT[index++])));
    handler.postDelayed(step, STEP);
  }

  private static byte[] frame(int[] bytes) {
    byte[] raw = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      raw[i] = (byte) bytes[i];
    }
    if (bytes[0] >= 0x80) {
      return PacketCodec.frame(bytes[0], bytes[1], bytes[2]);
    }
    return PacketCodec.longFrame(bytes[0], Arrays.copyOfRange(raw, 1, raw.length));
  }
}
