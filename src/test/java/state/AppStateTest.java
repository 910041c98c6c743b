/*
 * Connects BleService to a RadarDevice with serial 7654321 and PIN 1234, then opens SystemActivity
 * and checks its serial and region fields.
 */
package state;

import static org.junit.Assert.assertEquals;
import static support.AppTestSupport.enterPin;
import static support.AppTestSupport.findDevice;
import static support.AppTestSupport.idle;

import android.app.Application;
import android.widget.TextView;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.SystemActivity;
import com.norrano.alpconnect.service.BleService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.storage.ConnectionStore;
import stubs.device.RadarDevice;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
  private ServiceController<BleService> service;

  @After
  public void tearDown() {
    // service stays null if the test fails before findDevice returns, and then there is nothing to
    // destroy.
    if (service != null) {
      service.destroy();
    }
  }

  /** The serial and region the service stores from the device are what the system screen shows. */
  @Test
  public void systemScreenShowsSerialAndRegionTheServiceStored() throws Exception {
    // Fresh singletons ensure a serial stored by an earlier test cannot make the check pass.
    AppTestSupport.reset(AppState.class, ConnectionStore.class);
    Application app = AppTestSupport.grantBluetooth();
    service = findDevice(new RadarDevice("00:11:22:33:44:66", "7654321", 1234));
    enterPin("1234");
    idle(1000);

    ActivityController<SystemActivity> screen = Robolectric.buildActivity(SystemActivity.class).setup();
    // This gives the service one second of looper time for its device requests after the screen
    // starts.
    idle(1000);
    // Pausing and resuming runs onResume again, after the service has had time to store the serial
    // and region.
    screen.pause().resume();

    assertEquals("7654321", ((TextView) screen.get().findViewById(R.id.updatingTextDeviceSerial)).getText().toString());
    assertEquals(app.getString(R.string.REGION_EUROPE), ((TextView) screen.get().findViewById(R.id.updatingTextRegion)).getText().toString());
  }
}
