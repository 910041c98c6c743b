/*
 * Runs the BLE service against a scripted radar device and checks pairing, alarms, disconnects and
 * start on boot. Results are read through shared state, stored devices and posted events. Every
 * bus event is recorded in order. connect() scans, checks scanning is on, clears the record and
 * enters a PIN, so last() later sees only what followed the PIN.
 */
package com.norrano.alpconnect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.enterPin;
import static support.AppTestSupport.findDevice;
import static support.AppTestSupport.idle;
import static support.AppTestSupport.playing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.receiver.BootUpReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.storage.ConnectionStore;
import app.storage.DeviceEntry;
import de.greenrobot.event.EventBus;
import device.ConnectionMonitor;
import events.AlertEvent;
import events.ModeEvent;
import events.ScanToggleEvent;
import events.SegmentSelectedEvent;
import state.AppState;
import stubs.device.RadarDevice;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
  private final List<Object> events = new ArrayList<>();
  private Application app;
  private RadarDevice device;
  private ServiceController<BleService> service;

  @Before
  public void setUp() throws Exception {
    AppTestSupport.reset(AppState.class, ConnectionStore.class);
    app = AppTestSupport.grantBluetooth();
    device = new RadarDevice("00:11:22:33:44:55", "1234567", 1234);
    EventBus.getDefault().register(this);
  }

  @After
  public void tearDown() {
    EventBus.getDefault().unregister(this);
    // Only tests that scan set the service; the boot test never starts one through a controller.
    if (service != null) {
      service.destroy();
    }
  }

  public void onEvent(Object event) {
    events.add(event);
  }

  @Test
  public void rightPinReachesPoweredAndIsStored() {
    connect("1234");

    assertEquals(5, AppState.getInstance().getCurrentPeripheral().getConnectionState());
    DeviceEntry stored = ConnectionStore.getInstance().getConnectedDevice();
    assertEquals(device.getName().trim(), stored.getName());
    assertEquals(1234, stored.getPin());
  }

  @Test
  public void wrongPinAsksAgain() {
    connect("1111");

    // The scan toggle found here was posted after the wrong PIN, because connect() cleared the
    // record after the first one.
    assertEquals(2, AppState.getInstance().getCurrentPeripheral().getConnectionState());
    assertTrue(((ScanToggleEvent) last(ScanToggleEvent.class)).isActive());
    assertNull(ConnectionStore.getInstance().getConnectedDevice());
  }

  @Test
  public void laserAlarmAndRadarCycle() throws Exception {
    connect("1234");

    device.laserAlarm(RadarDevice.LASER_FRONT, 3);
    idle(0);
    AppState state = AppState.getInstance();
    // Worked numbers: laserAlarm(LASER_FRONT, 3) gives alert mode 6 and plays the primary track
    // with 6 and 3.
    assertEquals(6, state.alertMode);
    assertTrue(state.alertActive);
    assertEquals(app.getString(R.string.ALRM_PROLASER), ((AlertEvent) last(AlertEvent.class)).getAlarm().getTitle());
    assertTrue(playing(service.get(), "primaryTrack", 6, 3));

    device.clearAlarm();
    // In this two-alarm cycle the first alarm's band, 2, becomes lastFrequency with alert mode 10,
    // and the secondary track plays with 10 and 2.
    device.radarCycle(RadarDevice.radarAlarm(2, 0, 4, 24150, 600, 3, 5), RadarDevice.radarAlarm(1, 4, 1, 10525, 300, 1, 2));
    idle(0);
    assertEquals(10, state.alertMode);
    assertEquals(2, state.lastFrequency);
    assertEquals(app.getString(R.string.ALRM_RADAR_BAND_K), ((AlertEvent) last(AlertEvent.class)).getAlarm().getTitle());
    assertTrue(playing(service.get(), "secondaryTrack", 10, 2));
  }

  @Test
  public void seventeenDigitNameIsListed() {
    device = new RadarDevice("00:11:22:33:44:66", "12345678901234567", 1234);
    service = findDevice(device);

    assertEquals("12345678901234567", AppState.getInstance().getCurrentPeripheral().getDeviceName());
  }

  @Test
  public void notificationDisconnectActionDisconnects() throws Exception {
    connect("1234");

    PendingIntent disconnect = shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent;
    assertTrue(disconnect.isImmutable());
    disconnect.send();
    idle(1000);
    assertEquals(0, AppState.getInstance().getState());
  }

  @Test
  public void packetTimeoutDisconnectsAndReseenDeviceReconnects() {
    connect("1234");

    device.leave();
    // The record is cleared after leave(), so the mode-0 event was posted during the 16000 wait.
    // Another 3000 reach state 1, and after comeBack() a further 3000 reach state 5 with no new
    // PIN.
    events.clear();
    idle(16000);
    assertTrue(events.stream().anyMatch(e -> e instanceof ModeEvent && ((ModeEvent) e).getMode() == 0));
    idle(3000);
    assertEquals(1, AppState.getInstance().getState());

    device.comeBack();
    idle(3000);
    assertEquals(5, AppState.getInstance().getState());
  }

  @Test
  public void bootStartsServiceOnlyWhenEnabledForAStoredDevice() {
    boot(1);
    // getNextStartedService removes the start it returns, so each null means that boot started
    // nothing. The first boot has the option on but no stored device; the second has a stored
    // device but the option off.
    assertNull(shadowOf(app).getNextStartedService());

    ConnectionStore store = ConnectionStore.getInstance();
    store.addDevice(new DeviceEntry("00:11:22:33:44:55", "1234567", 1234, true));
    store.save();
    boot(0);
    assertNull(shadowOf(app).getNextStartedService());

    boot(1);
    assertEquals(BleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  /**
   * Sets the start-on-boot option through ConnectionMonitor, then hands a boot-completed intent
   * straight to the receiver.
   */
  private void boot(int startOnBoot) {
    ConnectionMonitor.getInstance().getStateFor(new SegmentSelectedEvent(R.id.startOnBootOptionSegmentedView, startOnBoot));
    new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
  }

  private void connect(String pin) {
    service = findDevice(device);
    assertTrue(((ScanToggleEvent) last(ScanToggleEvent.class)).isActive());
    events.clear();
    enterPin(pin);
    idle(1000);
  }

  private Object last(Class<?> type) {
    // Walks back from the end so the most recent event of the type wins, and returns null when
    // none was recorded.
    for (int i = events.size() - 1; i >= 0; i--) {
      if (type.isInstance(events.get(i))) {
        return events.get(i);
      }
    }
    return null;
  }
}
