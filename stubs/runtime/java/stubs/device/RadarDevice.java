// Stand-in for the radar device on the other side of the Bluetooth LE link. Robolectric's Bluetooth
// shadows are the radio: the device answers the app's LE scan with its name and service UUID,
// accepts the app's GATT connection with one service holding the PIN, DATA and AUX
// characteristics (each with its notification descriptor), checks the PIN it is sent against its
// own, answers the app's commands and sends the packets a test or the start asks for, framed and
// checksummed with the app's own PacketCodec. Everything runs on the main looper.
package stubs.device;

import static ble.protocol.PacketCodec.frame;
import static ble.protocol.PacketCodec.longFrame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;

import ble.protocol.AppUtils;
import ble.protocol.BleUuids;
import ble.protocol.PacketCodec;

public class RadarDevice {
  /** Status frame types (byte 1 of a 0x90 frame). */
  public static final int PARKED = 0x02;
  public static final int LASER_FRONT = 0x06;

  private static final byte[] VERSION = {4, 3, 1, 2, 0, 1, 0};

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final BluetoothDevice device;
  private final String serial;
  private final int pin;
  private final Set<UUID> notifying = new HashSet<>();
  /** Flash memory and statistics: answers the firmware update and statistics frames. */
  public final DeviceStorage storage = new DeviceStorage(this);

  private BluetoothGatt pending;
  private BluetoothGatt gatt;
  private BluetoothGattCallback app;
  private BluetoothGattCharacteristic pinChar;
  private BluetoothGattCharacteristic dataChar;
  private boolean away;
  private byte[][] status = {frame(0x90, PARKED, 0)};
  private int cycle;
  private int radarProfile;
  private int deviceProfile;
  private long profileChanged = -1000;

  /** A device with a 7-digit serial, advertised as that serial padded to 17 characters. */
  public RadarDevice(String address, String serial, int pin) {
    this.serial = serial;
    this.pin = pin;
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(String.format("%17s", serial));
    shadowOf(device).setGattConnectionInterceptor(g -> {
      shadowOf(g).setGattCallback(new Link(shadowOf(g).getGattCallback()));
      pending = g;
      handler.post(this::accept);
    });
  }

  public String getName() {
    return device.getName();
  }

  /** One advertisement, seen by every LE scan the app runs. */
  public void advertise() {
    if (away) {
      return;
    }
    byte[] name = getName().getBytes(StandardCharsets.US_ASCII);
    ByteArrayOutputStream record = new ByteArrayOutputStream();
    record.write(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x70, 0x65}, 0, 7);
    record.write(name.length + 1);
    record.write(0x09);
    record.write(name, 0, name.length);
    for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
      callback.onLeScan(device, -60, record.toByteArray());
    }
  }

  /** The device goes out of range: it stops answering and takes no new connection. */
  public void leave() {
    away = true;
  }

  /** Back in range: it advertises again and takes a waiting connection. */
  public void comeBack() {
    away = false;
    advertise();
    handler.post(this::accept);
  }

  /** A laser alarm (type 6/8 front, 7/9 rear; gun code 1..79); it is repeated as the status. */
  public void laserAlarm(int type, int code) {
    setStatus(frame(0x90, type, code));
  }

  /** The alarm is over: the device reports "parked" again. */
  public void clearAlarm() {
    setStatus(frame(0x90, PARKED, 0));
  }

  /** One radar alarm record: band 1 X, 2 K, 4 Ka, 5 POP, 6 MTR; flags bit0 alert, bit1 warning, bit2 muted. */
  public static byte[] radarAlarm(int band, int flags, int group, int frequency, int pulseWidth, int strength, int rank) {
    return new byte[] {(byte) band, 0, (byte) flags, (byte) group, (byte) (frequency >> 8), (byte) frequency,
        (byte) (pulseWidth >> 8), (byte) pulseWidth, (byte) strength, 0, 0, (byte) rank};
  }

  /**
   * Sends the records as one radar cycle, one frame each with the cycle token and index/count; the
   * cycle is repeated as the status.
   */
  public void radarCycle(byte[]... alarms) {
    cycle++;
    byte[][] frames = new byte[alarms.length][];
    for (int i = 0; i < alarms.length; i++) {
      byte[] record = alarms[i].clone();
      record[1] = (byte) cycle;
      record[9] = (byte) ((i << 4) | alarms.length);
      frames[i] = longFrame(0x09, record);
    }
    setStatus(frames);
  }

  private void setStatus(byte[]... frames) {
    status = frames;
    for (byte[] frame : frames) {
      send(frame);
    }
  }

  /** A frame as the device sends it on the DATA characteristic. */
  public void send(byte[] frame) {
    notify(dataChar, frame);
  }

  private void accept() {
    if (away || pending == null) {
      return;
    }
    gatt = pending;
    pending = null;
    app = ((Link) shadowOf(gatt).getGattCallback()).app;
    notifying.clear();

    BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    pinChar = characteristic(service, BleUuids.PIN_CHARACTERISTIC);
    dataChar = characteristic(service, BleUuids.DATA_CHARACTERISTIC);
    characteristic(service, BleUuids.AUX_CHARACTERISTIC);
    shadowOf(gatt).addDiscoverableService(service);

    BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    shadowOf(gatt).notifyConnection(device.getAddress());
  }

  private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid) {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    characteristic.addDescriptor(new BluetoothGattDescriptor(BleUuids.clientConfigDescriptorUuid,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    return characteristic;
  }

  private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
    if (away || gatt == null || !notifying.contains(characteristic.getUuid())) {
      return;
    }
    characteristic.setValue(value);
    app.onCharacteristicChanged(gatt, characteristic, value);
  }

  private void received(UUID uuid, byte[] value) {
    if (away || gatt == null) {
      return;
    }
    if (uuid.equals(BleUuids.PIN_CHARACTERISTIC)) {
      byte[] number = value.clone();
      AppUtils.reverseBytes(number);
      boolean accepted = number.length > 0 && new BigInteger(number).intValue() == pin;
      notify(pinChar, new byte[] {(byte) (accepted ? 1 : 0), 0});
      if (accepted) {
        send(frame(0x91, 0x01, 0));
      }
      return;
    }
    if (uuid.equals(BleUuids.DATA_CHARACTERISTIC) && storage.received(value)) {
      return;
    }
    // Only the 4-byte commands are answered; the app version (04 ..), slot and ARF frames are
    // taken without an answer.
    if (!uuid.equals(BleUuids.DATA_CHARACTERISTIC) || value.length != 4 || (value[0] & 0xFF) != 0xE0) {
      return;
    }
    switch (value[1]) {
      case 0x01: // keep-alive: the current status
        for (byte[] frame : status) {
          send(frame);
        }
        break;
      case 0x02: // device profile change, sent three times in a row: one change per burst
        if (SystemClock.uptimeMillis() - profileChanged > 1000) {
          deviceProfile = (deviceProfile + 1) % 3;
        }
        profileChanged = SystemClock.uptimeMillis();
        send(frame(0x90, 0x11, deviceProfile));
        break;
      case 0x05: // status query: firmware version, serial number, radar and device profiles
        send(longFrame(0x05, VERSION));
        send(longFrame(0x06, (serial + "1").getBytes(StandardCharsets.US_ASCII)));
        send(frame(0x90, 0x0D, radarProfile));
        send(frame(0x90, 0x11, deviceProfile));
        break;
      case 0x07: // reset to defaults: the device restarts and says hello
        radarProfile = 0;
        deviceProfile = 0;
        status = new byte[][] {frame(0x90, PARKED, 0)};
        handler.postDelayed(() -> send(frame(0x91, 0x01, 0)), 500);
        break;
      case 0x08: // save to USB
        handler.postDelayed(() -> send(frame(0x90, 0x0E, 0)), 1000);
        break;
      case 0x0D: // radar profile change
        radarProfile = (radarProfile + 1) % 3;
        send(frame(0x90, 0x0D, radarProfile));
        break;
      default: // mode (0x0E), jamming off (0x09): nothing to answer
        break;
    }
  }

  /** Sits between the radio and the app's callback to see what the app writes. */
  private class Link extends BluetoothGattCallback {
    final BluetoothGattCallback app;

    Link(BluetoothGattCallback app) {
      this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
        gatt = null;
        ShadowBluetoothManager.reset();
      }
      app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      notifying.add(descriptor.getCharacteristic().getUuid());
      app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
      UUID uuid = characteristic.getUuid();
      byte[] value = characteristic.getValue().clone();
      app.onCharacteristicWrite(g, characteristic, status);
      handler.post(() -> received(uuid, value));
    }
  }
}
