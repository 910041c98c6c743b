package support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.norrano.alpconnect.service.BleService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import audio.playback.SoundTrack;
import de.greenrobot.event.EventBus;
import events.Command;
import state.AppState;
import stubs.device.RadarDevice;

/** Setup the tests share: fresh singletons, permissions, the main looper and the service's connect sequence. */
public final class AppTestSupport {
  private AppTestSupport() {
  }

  /** Clears the static "instance" field of each singleton class, so the next getInstance() makes a new one. */
  public static void reset(Class<?>... types) throws Exception {
    for (Class<?> type : types) {
      Field instance = type.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
  }

  /** Grants the Bluetooth scan and connect permissions and any others given; returns the application. */
  public static Application grantBluetooth(String... more) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(app).grantPermissions(more);
    return app;
  }

  /** Creates and starts BleService. */
  public static ServiceController<BleService> startService() {
    return Robolectric.buildService(BleService.class).create().startCommand(0, 1);
  }

  /** Starts BleService, scans, lets the device advertise and connects to it up to the PIN step. */
  public static ServiceController<BleService> findDevice(RadarDevice device) {
    ServiceController<BleService> service = startService();
    idle(600);
    scanAndConnect(device);
    return service;
  }

  /** Scans, lets the device advertise and connects to it up to the PIN step. */
  public static void scanAndConnect(RadarDevice device) {
    post(new Command(3));
    device.advertise();
    post(new Command(4, 1, 0));
    idle(1500);
  }

  /** Enters the PIN as the PIN dialog does; the caller idles for the device's answer. */
  public static void enterPin(String pin) {
    AppState.getInstance().setPin(Integer.parseInt(pin));
    post(new Command(10, pin));
  }

  /** Posts the event on the default bus and runs what is due on the main looper. */
  public static void post(Object event) {
    EventBus.getDefault().post(event);
    idle(0);
  }

  /** Advances the main looper by the given time, running what falls due. */
  public static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** How many times the runnable waits in the main looper's queue. */
  public static int pending(Runnable runnable) {
    int count = 0;
    for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
      if (m.getCallback() == runnable) count++;
    }
    return count;
  }

  /** Whether the service's player holds the track of that sound key in the given slot. */
  public static boolean playing(BleService service, String slot, int group, int id) throws Exception {
    SoundTrack track = (SoundTrack) field(field(service, "soundPlayer"), slot);
    return track != null && track.getGroupId() == group && track.getPriority() == id;
  }

  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
