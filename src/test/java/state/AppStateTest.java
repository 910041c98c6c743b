package state;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.SystemActivity;
import com.norrano.alpconnect.service.BleService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.storage.ConnectionStore;
import de.greenrobot.event.EventBus;
import events.Command;
import stubs.device.RadarDevice;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
  private ServiceController<BleService> service;

  @After
  public void tearDown() {
    if (service != null) {
      service.destroy();
    }
  }

  /** The serial and region the service stores from the device are what the system screen shows. */
  @Test
  public void systemScreenShowsSerialAndRegionTheServiceStored() throws Exception {
    for (Class<?> type : new Class<?>[] {AppState.class, ConnectionStore.class}) {
      Field instance = type.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    RadarDevice device = new RadarDevice("00:11:22:33:44:66", "7654321", 1234);
    service = Robolectric.buildService(BleService.class).create().startCommand(0, 1);
    idle(600);
    post(new Command(3));
    device.advertise();
    post(new Command(4, 1, 0));
    idle(1500);
    AppState.getInstance().setPin(1234);
    post(new Command(10, "1234"));
    idle(1000);

    ActivityController<SystemActivity> screen = Robolectric.buildActivity(SystemActivity.class).setup();
    idle(1000);
    screen.pause().resume();

    assertEquals("7654321", ((TextView) screen.get().findViewById(R.id.updatingTextDeviceSerial)).getText().toString());
    assertEquals(app.getString(R.string.REGION_EUROPE), ((TextView) screen.get().findViewById(R.id.updatingTextRegion)).getText().toString());
  }

  private static void post(Object event) {
    EventBus.getDefault().post(event);
    idle(0);
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
