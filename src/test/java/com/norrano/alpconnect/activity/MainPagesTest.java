/*
 * Works the scan, drive and settings pages with the service running and a radar device in reach
 * but not yet connected. Setup grants permissions, enables the GPS provider and starts the service
 * before building MainActivity, then waits 600 before each test. posted() reads the commands
 * ScreenTest records.
 */
package com.norrano.alpconnect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.idle;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.service.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import device.ConnectionMonitor;
import state.AppState;
import stubs.device.RadarDevice;
import support.AppTestSupport;

/** The scan, drive and settings pages with the service and a radar device behind them. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest extends ScreenTest {
  private RadarDevice device;
  private ServiceController<BleService> service;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void open() {
    Context app = AppTestSupport.grantBluetooth(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    device = new RadarDevice("00:11:22:33:44:55", "1234567", 1234);
    service = AppTestSupport.startService();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle(600);
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
    service.destroy();
  }

  @Test
  public void scanFindsTheDeviceWhosePinDialogRefusesAnEmptyPin() {
    activity.findViewById(R.id.buttonScan).performClick();
    idle(0);
    // Tapping scan posts action 3 with param 0. The device appears in the list only after
    // advertise(), as its single entry.
    assertTrue(posted(3, 0));
    device.advertise();
    idle(0);
    ListView list = activity.findViewById(R.id.listViewPeripherals);
    assertEquals(1, list.getCount());

    // After picking the entry and a 1500 wait, action 4 with param 1 has been posted and a PIN
    // dialog is open.
    shadowOf(list).performItemClick(0);
    idle(1500);
    assertTrue(posted(4, 1));
    AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.enter_pin), shadowOf(pinDialog).getTitle().toString());

    // An empty PIN is refused: no action 10 with param 0 is posted, and a different PIN dialog
    // takes the old one's place.
    pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    assertFalse(posted(10, 0));
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    assertNotSame(pinDialog, again);
    assertTrue(again.isShowing());

    ((EditText) again.findViewById(R.id.editTextDialog)).setText("1234");
    // 1234 is the PIN the device was built with, and with it the app state reaches 5 after a 1000
    // wait.
    again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(1000);
    assertEquals(5, AppState.getInstance().getState());
  }

  @Test
  public void muteButtonShowsTheServicesNextMuteMode() {
    // Even with no device connected, mute posts action 9 with param 0, shows the PDC label and
    // leaves the button clickable.
    activity.findViewById(R.id.imageButtonMute).performClick();
    idle(0);
    assertTrue(posted(9, 0));
    assertEquals(activity.getString(R.string.PDC), ((TextView) activity.findViewById(R.id.textViewMute)).getText().toString());
    assertTrue(activity.findViewById(R.id.imageButtonMute).isClickable());
  }

  @Test
  public void speedSegmentIsStoredAndChangesTheDriveUnit() {
    activity.findViewById(R.id.speedMetricSegmentedView).findViewById(R.id.buttonSegmented1).performClick();
    idle(0);

    assertEquals("mph", ((TextView) activity.findViewById(R.id.speedTypeLabel)).getText().toString());
    // start() runs before the setting is read, so the check sees the speed metric as the monitor
    // holds it after starting, not only the unit label on the drive page.
    ConnectionMonitor.getInstance().start();
    assertEquals(1, ConnectionMonitor.getInstance().getState().getSpeedMetric());
  }
}
