/*
 * Runs a MapFragment inside a FragmentActivity under Robolectric. The tests check that points
 * saved to the suppression store become map markers whose icon hue changes once the car moves
 * away, and that deleting a marker through its info window rewrites the store. They also check
 * that pausing the tracker leaves one ticker and that location events move the camera only while
 * following is on. AsyncTask work runs inline and the main looper is idled by hand, so every step
 * that saves, loads or posts is followed by idle() before its effect is asserted.
 */
package app.bluetooth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.norrano.alpconnect.R;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import events.Command;
import events.LocationEvent;
import points.PointSaveParams;
import points.PointSaveTask;
import points.RadarPoint;
import radar.alarm.AlarmTracker;
import state.AppState;
import storage.StoreData;
import storage.StoreLoadParams;
import storage.StoreLoadTask;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

  /** Does what BleService does with command 23. */
  public static class Service {
    AlarmTracker tracker;

    public void onEvent(Command command) {
      if (command.getAction() == 23) tracker.removePointGroup(command.getPoint());
    }
  }

  private ActivityController<FragmentActivity> controller;
  private MapFragment fragment;
  private GoogleMap map;
  private AlarmTracker tracker;
  private final Service service = new Service();

  @Before
  public void setUp() {
    // Every AsyncTask's background work runs at once on the calling thread, and its result still
    // passes through the main looper, which is why each execute is followed by idle().
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    fragment = new MapFragment();
    controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    MapView mapView = fragment.getView().findViewById(R.id.mapFragmentMapView);
    // map is assigned only when this callback runs, and the idle() below lets it run before any
    // test reads map.
    mapView.getMapAsync(m -> map = m);
    idle();
  }

  @After
  public void tearDown() {
    // tracker stays null in tests that never call showStoredPoints, such as the camera test.
    if (tracker != null) tracker.stop();
    EventBus.getDefault().unregister(service);
    controller.pause().stop().destroy();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Location location(double latitude, double longitude) {
    Location location = new Location("gps");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    return location;
  }

  private static RadarPoint point(long uid, double latitude, double longitude) {
    RadarPoint point = new RadarPoint();
    point.uid = uid;
    point.latitude = latitude;
    point.longitude = longitude;
    return point;
  }

  /** Saves the points as the suppression store and lets the tracker load and publish them. */
  private void showStoredPoints(RadarPoint... points) {
    ArrayList<RadarPoint> list = new ArrayList<>();
    for (RadarPoint point : points) list.add(point);
    // The file name matches the one loadStore reads back, and the save's result callback is
    // ignored.
    new PointSaveTask().execute(new PointSaveParams(RadarPoint.Type.Suppressed, list, "SSuppress.bin", ok -> { }, 1, "uid"));
    idle();

    // The store is written and idled before the tracker is built, so the tracker's load finds the
    // points already saved.
    tracker = new AlarmTracker(new app.radar.AlarmTracker());
    idle();
    // Both fixes are at point 1's position, which makes it the near point that the first test
    // checks.
    tracker.onLocation(location(48.1, 11.5));
    tracker.scheduleTick();
    idle();
    tracker.onLocation(location(48.1, 11.5));
    idle();
  }

  private ArrayList<RadarPoint> loadStore() {
    ArrayList<StoreData> loaded = new ArrayList<>();
    // StoreLoadParams keeps only the file name and callback, so the 9, 2 and "uid" arguments don't
    // change the read, and loaded::add collects the single result.
    new StoreLoadTask().execute(new StoreLoadParams(RadarPoint.Type.Suppressed, "SSuppress.bin", 9, 2, "uid", loaded::add));
    idle();
    // Throws if the callback never ran, and fails on .points if the load gave null.
    return loaded.get(0).points;
  }

  @Test
  public void storedPointsBecomeMarkersAtTheirPositions() {
    showStoredPoints(point(1, 48.1, 11.5), point(2, 48.2, 11.6));

    // The test expects markers in save order: index 0 is uid 1 at latitude 48.1, and index 1 is
    // uid 2 at longitude 11.6.
    assertEquals(2, map.markers.size());
    assertEquals(48.1, map.markers.get(0).getPosition().latitude, 1e-9);
    assertEquals(11.6, map.markers.get(1).getPosition().longitude, 1e-9);

    // The near point holds a device slot until the car is more than 100 m away.
    assertEquals(270, map.markers.get(0).getIcon().hue, 0);
    // Two fixes at the far position again, then idle() so the tracker's update reaches the marker
    // icon.
    tracker.onLocation(location(48.3, 11.7));
    tracker.onLocation(location(48.3, 11.7));
    idle();
    assertEquals(120, map.markers.get(0).getIcon().hue, 0);
  }

  @Test
  public void deletingThroughInfoWindowRemovesItFromTheStore() {
    showStoredPoints(point(1, 48.1, 11.5), point(2, 48.2, 11.6));
    // Registering the Service lets command 23 reach this test's tracker, while the other tests
    // leave it unregistered.
    service.tracker = tracker;
    EventBus.getDefault().register(service);

    Marker first = map.markers.get(0);
    // Index 0 is uid 1, so after confirming the dialog only uid 2 should remain in the store file.
    map.clickInfoWindow(first);
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();

    ArrayList<RadarPoint> stored = loadStore();
    assertEquals(1, stored.size());
    assertEquals(2, stored.get(0).uid);
  }

  @Test
  public void pauseWhileTickingKeepsOneTicker() {
    showStoredPoints(point(1, 48.1, 11.5));
    tracker.pause();
    idle();

    // ticker is private, so it is read by reflection, and after the pause it must report exactly
    // one pending entry.
    assertEquals(1, AppTestSupport.pending(ReflectionHelpers.getField(tracker, "ticker")));
  }

  @Test
  public void locationEventMovesCameraOnlyWhileFollowing() {
    // Following is switched on through AppState directly rather than through the button.
    AppState.getInstance().followLocation = true;
    EventBus.getDefault().post(new LocationEvent(1, location(48.1, 11.5)));
    idle();
    assertEquals(48.1, map.getCameraPosition().target.latitude, 1e-9);

    // Clicking the button turns following off, so the second event at 48.2 leaves the camera at
    // 48.1.
    fragment.getView().findViewById(R.id.myLocationButton).performClick();
    EventBus.getDefault().post(new LocationEvent(1, location(48.2, 11.6)));
    idle();

    assertTrue(!AppState.getInstance().followLocation);
    assertEquals(48.1, map.getCameraPosition().target.latitude, 1e-9);
  }
}
