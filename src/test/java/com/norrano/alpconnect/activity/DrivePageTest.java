/*
 * Drives the drive page against a scripted radar device after a full scan, connect and PIN entry,
 * then checks what the page shows and posts. Every test starts from the same connected setup.
 * ScreenTest resets shared state first, then this class grants permissions, starts the service,
 * opens MainActivity and pairs with PIN 1234. Tests push alarms through the device object, let the
 * looper run, and read drawables by their source resource id and texts straight from the views.
 */
package com.norrano.alpconnect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.enterPin;
import static support.AppTestSupport.idle;
import static support.AppTestSupport.playing;
import static support.AppTestSupport.scanAndConnect;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.service.BleService;
import com.norrano.alpconnect.view.MainAlarmView;
import com.norrano.alpconnect.view.MuteView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import device.ConnectionMonitor;
import events.SegmentSelectedEvent;
import state.AppState;
import stubs.device.RadarDevice;
import support.AppTestSupport;

/** The drive page's alarm picture, arrows, GPS icon and buttons, connected to the device through its PIN. */
@RunWith(RobolectricTestRunner.class)
public class DrivePageTest extends ScreenTest {
  private Context app;
  private RadarDevice device;
  private ServiceController<BleService> service;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void connect() {
    // Runs AsyncTask work inline on the calling thread, so its results are in place without extra
    // scheduling.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    app = AppTestSupport.grantBluetooth(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    // The GPS provider is enabled before the activity opens, and the GPS icon test later feeds a
    // simulated fix through this same location service.
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // The third argument, 1234, is the PIN that enterPin("1234") below must match; the service
    // test shows a wrong PIN makes the service ask again.
    device = new RadarDevice("00:11:22:33:44:55", "1234567", 1234);
    service = AppTestSupport.startService();
    open();
    // The order matters: the screen settles, then the device is scanned and connected and the PIN
    // entered. A longer wait follows so pairing is done before any test runs.
    idle(600);
    scanAndConnect(device);
    enterPin("1234");
    idle(1000);
  }

  /**
   * This is kept apart from connect() because the suppress test destroys and reopens the activity
   * while the service and connection stay up.
   */
  private void open() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void close() {
    // Takes the activity down before the service, the reverse of setup. After the suppress test,
    // this closes the reopened activity.
    controller.pause().stop().destroy();
    service.destroy();
  }

  @Test
  public void radarPictureFollowsTheSignalStrengthAndShowsTheArrow() {
    // Only the sixth argument differs between the two cycles, 2 then 7, and the picture follows it
    // from alarm_radar_2 to alarm_radar_7. With these arguments the front arrow is fully shown and
    // the rear one hidden.
    device.radarCycle(RadarDevice.radarAlarm(2, 0, 4, 24150, 600, 2, 5));
    idle(0);
    assertEquals(R.drawable.alarm_radar_2, image(R.id.radarView));
    assertEquals(1f, activity.findViewById(R.id.arrowFrontView).getAlpha(), 0);
    assertEquals(0f, activity.findViewById(R.id.arrowRearView).getAlpha(), 0);

    device.radarCycle(RadarDevice.radarAlarm(2, 0, 4, 24150, 600, 7, 5));
    idle(0);
    assertEquals(R.drawable.alarm_radar_7, image(R.id.radarView));
  }

  @Test
  public void alarmCountFollowsTheRadarCycleUntilTappedParkedOrDisconnected() {
    // Two alarms in one cycle give a count of 2. A tap resets it to 0, a one-alarm cycle gives 1,
    // and clearAlarm gives 0. Losing the device over a 16000 wait also ends at 0, the same wait
    // after which the service test sees mode 0 posted.
    device.radarCycle(RadarDevice.radarAlarm(2, 0, 4, 24150, 600, 3, 5), RadarDevice.radarAlarm(1, 0, 8, 10525, 300, 1, 2));
    idle(0);
    assertEquals("2", text(R.id.buttonAlarmCount));
    assertEquals(activity.getString(R.string.alarms), text(R.id.textViewAlarmCount));

    activity.findViewById(R.id.buttonAlarmCount).performClick();
    idle(0);
    assertEquals("0", text(R.id.buttonAlarmCount));

    device.radarCycle(RadarDevice.radarAlarm(2, 0, 4, 24150, 600, 3, 5));
    idle(0);
    assertEquals("1", text(R.id.buttonAlarmCount));
    device.clearAlarm();
    idle(0);
    assertEquals("0", text(R.id.buttonAlarmCount));

    device.radarCycle(RadarDevice.radarAlarm(2, 0, 4, 24150, 600, 3, 5));
    idle(0);
    device.leave();
    idle(16000);
    assertEquals("0", text(R.id.buttonAlarmCount));
  }

  @Test
  public void temporaryMuteEndsWithTheLaserAlarm() throws Exception {
    device.laserAlarm(RadarDevice.LASER_FRONT, 3);
    idle(0);
    activity.findViewById(R.id.imageButtonMute).performClick();
    idle(0);
    assertEquals(R.drawable.icon_button_mute, image(R.id.imageButtonMute));

    // The mute is only temporary. After the first laser alarm is cleared, a new one plays again on
    // the primary track with 6 and 4, where 4 is the second laserAlarm argument. The button then
    // returns to the no-mute icon.
    device.clearAlarm();
    idle(0);
    device.laserAlarm(RadarDevice.LASER_FRONT, 4);
    idle(0);
    assertTrue(playing(service.get(), "primaryTrack", 6, 4));
    assertEquals(R.drawable.icon_button_no_mute, image(R.id.imageButtonMute));
  }

  @Test
  public void blinksStopOffScreenAndStartAgainOnScreen() {
    MuteView mute = activity.findViewById(R.id.muteView);
    // The blink runnables are private, so they are read by reflection. Each one must be pending 0
    // times while its view is detached and exactly once after it is re-added, so a reattach queues
    // one blink, not two.
    Runnable blink = ReflectionHelpers.getField(mute, "blinkRunnable");
    mute.setMuteState(3);
    ViewGroup parent = (ViewGroup) mute.getParent();
    parent.removeView(mute);
    assertEquals(0, AppTestSupport.pending(blink));
    parent.addView(mute);
    assertEquals(1, AppTestSupport.pending(blink));

    MainAlarmView alarm = activity.findViewById(R.id.alarmNotificationView);
    Runnable gpsBlink = ReflectionHelpers.getField(alarm, "blinkGpsRunnable");
    AppState.getInstance().setGpsStatus(2);
    alarm.setGpsStatus(2);
    parent = (ViewGroup) alarm.getParent();
    parent.removeView(alarm);
    assertEquals(0, AppTestSupport.pending(gpsBlink));
    parent.addView(alarm);
    assertEquals(1, AppTestSupport.pending(gpsBlink));
  }

  @Test
  public void suppressButtonFollowsTeachSuppressAndWorksTwiceInARow() {
    // The suppress label stays empty until the teach-suppress option is chosen, even in a freshly
    // recreated activity.
    assertEquals("", text(R.id.textViewSuppress));
    controller.pause().stop().destroy();
    open();
    assertEquals("", text(R.id.textViewSuppress));

    ConnectionMonitor.getInstance().getStateFor(new SegmentSelectedEvent(R.id.teachSuppressOptionSegmentedView, 1));
    // Pause and resume come after the option is chosen through ConnectionMonitor while the
    // activity is open; the label then reads unsuppress.
    controller.pause().resume();
    assertEquals(activity.getString(R.string.unsuppress), text(R.id.textViewSuppress));
    // Two alarms in a row, bands 2 then 1, are each suppressed by a tap. The button must still be
    // enabled after the first tap so the second one counts, giving exactly two action-22 commands.
    for (int band : new int[] {2, 1}) {
      device.radarCycle(RadarDevice.radarAlarm(band, 0, 4, 24150, 600, 3, 5));
      idle(0);
      activity.findViewById(R.id.imageButtonSuppress).performClick();
      idle(0);
      assertTrue(activity.findViewById(R.id.imageButtonSuppress).isEnabled());
    }
    assertEquals(2, commands.stream().filter(command -> command.getAction() == 22).count());
  }

  @Test
  public void phoneFixShowsTheGpsIconAndATaughtAlarmSavesItsPoints() {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.1);
    fix.setLongitude(11.5);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    idle(0);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.gpsView).getVisibility());

    // With teach-suppress on, two alarms with a clear between them and a 1000 wait must leave
    // SSuppress.bin in the app's private files directory.
    ConnectionMonitor.getInstance().getStateFor(new SegmentSelectedEvent(R.id.teachSuppressOptionSegmentedView, 1));
    device.radarCycle(RadarDevice.radarAlarm(2, 0, 4, 24150, 600, 3, 5));
    idle(0);
    device.clearAlarm();
    device.radarCycle(RadarDevice.radarAlarm(1, 0, 4, 10525, 600, 3, 5));
    idle(1000);
    assertTrue(app.getFileStreamPath("SSuppress.bin").exists());
  }

  @Test
  public void profileButtonsAreEnabledOnceConnectedAndEachTapChangesTheProfile() {
    View radarProfileView = activity.findViewById(R.id.radarProfileView);
    // The button sits inside the profile control's own view. Two taps move the label to HIGHWAY,
    // and one tap on the device profile button shows device_profile_b after a 1000 wait.
    View radarProfile = radarProfileView.findViewById(R.id.imageButton);
    assertTrue(radarProfile.isClickable());
    radarProfile.performClick();
    idle(0);
    radarProfile.performClick();
    idle(0);
    assertEquals(activity.getString(R.string.HIGHWAY), ((TextView) radarProfileView.findViewById(R.id.textView)).getText().toString());

    View deviceProfile = activity.findViewById(R.id.imageButtonDeviceProfile);
    assertTrue(deviceProfile.isClickable());
    deviceProfile.performClick();
    idle(1000);
    assertEquals(R.drawable.device_profile_b, image(R.id.imageButtonDeviceProfile));
  }

  private int image(int id) {
    // Returns the resource id the shadowed drawable was created from, so tests can compare against
    // R.drawable ids.
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
