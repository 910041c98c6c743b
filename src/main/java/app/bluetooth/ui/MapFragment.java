/*
 * Shows a map with the device position, radar point markers and an alarm banner, driven by
 * EventBus events while the fragment is resumed. Point updates arrive as PointMessage events. Each
 * one is wrapped in a MapTask, queued, and run one at a time. Its TaskResult comes back through
 * onTaskResult, which applies added, updated and removed markers to the map and starts the next
 * task. Location events move a custom position marker and, when the shared AppState asks to
 * follow, the camera; service and packet events show or fade the current alarm view. Deleting a
 * point posts a command and blocks further deletes until a matching service event re-enables
 * sending.
 */
package app.bluetooth.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.view.CurrentAlarmView;
import com.norrano.alpconnect.view.DynamicViewPager;
import com.norrano.alpconnect.view.PageIndicatorView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import adapter.ButtonPagerAdapter;
import messages.Alert;
import de.greenrobot.event.EventBus;
import events.ShowPageEvent;
import events.Command;
import events.LocationEvent;
import events.ModeEvent;
import events.PacketEvent;
import events.PointMessage;
import events.ServiceEvent;
import logging.AppLogger;
import pager.ButtonPageFragment;
import points.RadarPoint;
import ble.protocol.AppUtils;
import ble.protocol.PacketCodec;
import app.radar.AlarmTracker;
import app.radar.RadarAlarm;
import state.AppState;
import task.MapTask;
import task.MarkerEntry;
import task.TaskItem;
import task.TaskListener;
import task.TaskResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class MapFragment extends Fragment implements OnMapReadyCallback, TaskListener, View.OnClickListener, GoogleMap.OnInfoWindowClickListener {
   public static String TAG = "MapFragment";
   private MapView mapView;
   private GoogleMap googleMap;
   /**
    * Latest non-null location from a LocationEvent. Camera follow uses it, and the camera stays
    * put while it is null.
    */
   private Location lastLocation;
   private ImageButton myLocationButton;
   private ImageButton arrowLeftButton;
   private ImageButton arrowRightButton;
   private ImageButton zoomInButton;
   private ImageButton zoomOutButton;
   private Marker myLocationMarker;
   /**
    * Markers on the map, each paired with its point. Tasks receive this list, and the results
    * applied in onTaskResult keep it in step with the map.
    */
   private ArrayList<MarkerEntry> markers;
   /**
    * Pending tasks in arrival order. The running task stays at the head until its result arrives
    * and only then is removed.
    */
   private ArrayDeque<MapTask> taskQueue;
   /**
    * False from a delete request until a ServiceEvent of type 23 arrives; meanwhile confirmDelete
    * does nothing.
    */
   private boolean sendEnabled;
   /**
    * Non-null while a task runs, which makes runNextTask return so tasks never overlap.
    */
   private MapTask runningTask;
   private CurrentAlarmView currentAlarmView;
   private DynamicViewPager buttonPager;
   private ButtonPagerAdapter pagerAdapter;
   private PageIndicatorView pageIndicator;

   /**
    * Static, so every instance shares it. It is reset to 15 in onCreateView and on each switch
    * into follow mode, and it tracks the zoom buttons.
    */
   private static float zoomLevel;

   private AppState appState;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_map, container, false);

      mapView = view.findViewById(R.id.mapFragmentMapView);
      // MapView needs each lifecycle call forwarded, with onCreate before getMapAsync. The map
      // arrives later in onMapReady, so googleMap stays null until then.
      mapView.onCreate(savedInstanceState);
      mapView.getMapAsync(this);

      myLocationButton = view.findViewById(R.id.myLocationButton);
      myLocationButton.setOnClickListener(this);

      zoomInButton = view.findViewById(R.id.mapZoomPlusButton);
      zoomInButton.setOnClickListener(this);
      zoomInButton.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);

      zoomOutButton = view.findViewById(R.id.mapZoomMinusButton);
      zoomOutButton.setOnClickListener(this);
      zoomOutButton.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);

      arrowLeftButton = view.findViewById(R.id.buttonMapArrowLeft);
      arrowLeftButton.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
      arrowLeftButton.setOnClickListener(MapFragment::panLeft);

      arrowRightButton = view.findViewById(R.id.buttonMapArrowRight);
      arrowRightButton.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
      arrowRightButton.setOnClickListener(MapFragment::panRight);

      currentAlarmView = view.findViewById(R.id.currentAlarmViewMap);

      // Only one page is added, so the indicator shows a single dot.
      ArrayList<Fragment> myFragments = new ArrayList<>(2);
      myFragments.add(new ButtonPageFragment());

      pageIndicator = view.findViewById(R.id.pageIndicatorViewMapFragment);
      pageIndicator.setActiveIndicator(0);
      pageIndicator.setNumberOfIndicators(myFragments.size());

      buttonPager = view.findViewById(R.id.mapFragmentButtonPager);
      // Pager state is not saved, so the pager is rebuilt from the adapter with each new view.
      buttonPager.setSaveEnabled(false);
      FragmentActivity activity = requireActivity();
      pagerAdapter = new ButtonPagerAdapter(activity.getSupportFragmentManager());
      pagerAdapter.setFragments(myFragments);
      buttonPager.setAdapter(pagerAdapter);
      buttonPager.setOnPageChangeListener(new DynamicViewPager.PageChangeListener() {
         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

         }

         @Override
         public void onPageSelected(int position) {
            // A swipe to another page also goes through showPage, so the indicator follows.
            showPage(position);
         }

         @Override
         public void onPageScrollStateChanged(int state) {

         }
      });

      markers = new ArrayList<>(100);
      taskQueue = new ArrayDeque<>(16);
      runningTask = null;

      zoomLevel = 15;

      appState = AppState.getInstance();

      sendEnabled = true;

      // Relies on appState and myLocationButton, both assigned above.
      updateLocationButtonTint();

      return view;
   }

   private void showPage(int page) {
      buttonPager.setCurrentItem(page);
      pageIndicator.setActiveIndicator(page);
   }

   private void enqueueTask(MapTask task) {
      taskQueue.add(task);
   }

   /**
    * Called after each task result; an empty queue only prints a stack trace.
    */
   private void removeFirstTask() {
      try {
         taskQueue.removeFirst();
      } catch (NoSuchElementException e) {
         e.printStackTrace();
      }
   }

   /**
    * Peeks without removing, so the task stays at the head of the queue while it runs and
    * onTaskResult can remove it afterwards. Example: with queue [A, B] and nothing running, A
    * starts; A's result removes A and starts B.
    */
   private void runNextTask() {
      if (runningTask != null) return;

      MapTask task;
      try {
         task = taskQueue.getFirst();
      } catch (NoSuchElementException e) {
         return;
      }

      runningTask = task;
      task.execute(task.getItem());
   }

   /**
    * Blue while following location, gray otherwise. Runs after each follow toggle and after each
    * alarm list event.
    */
   private void updateLocationButtonTint() {
      int color;
      if (appState.followLocation) {
         color = getResources().getColor(android.R.color.holo_blue_dark);
      } else {
         color = getResources().getColor(android.R.color.darker_gray);
      }

      myLocationButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
   }

   /**
    * Sets the marker's info window title to the point's model name and frequency; it writes no
    * log.
    */
   private void logMarker(MarkerEntry entry) {
      entry.marker.setTitle("Radar: " + AppUtils.getModelName(entry.point.modelId) + " | Freq: " + entry.point.frequency);
   }

   @Override
   public void onDestroy() {
      // mapView.onDestroy runs before releaseResources clears the field.
      mapView.onDestroy();
      releaseResources();

      super.onDestroy();
   }

   @Override
   public void onPause() {
      // Unregistering here pairs with register in onResume, so events reach the fragment only
      // while it is resumed.
      if (mapView != null) mapView.onPause();
      EventBus.getDefault().unregister(this);
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
      mapView.onResume();
      EventBus.getDefault().register(this);
      // Any alarm left showing is scheduled to fade when the fragment returns.
      currentAlarmView.scheduleFadeOut();
      checkLocationPermission();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      mapView.onSaveInstanceState(outState);
   }

   /**
    * Either fine or coarse is enough to turn on the map's own location layer, unlike the
    * onboarding check, which needs both. It runs on resume and again in onMapReady, because the
    * map may not exist yet on the first resume.
    */
   private void checkLocationPermission() {
      FragmentActivity activity = requireActivity();
      int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
      int permissionCheckCoarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
      //Have location permission?
      if (permissionCheck == PackageManager.PERMISSION_GRANTED || permissionCheckCoarse == PackageManager.PERMISSION_GRANTED) {
         if (googleMap != null) googleMap.setMyLocationEnabled(true);
      }
   }

   /**
    * Colours by point type: type 0 is violet when flagged and green otherwise, type 1 gets the
    * default marker, and any other type is azure. googleMap must be ready. The caller stores the
    * returned marker in its MarkerEntry.
    */
   public Marker addPointMarker(RadarPoint point) {
      LatLng position = new LatLng(point.latitude, point.longitude);

      MarkerOptions markerOptions = new MarkerOptions().position(position);

      switch (point.type) {
         case 0:
            MarkerOptions options;
            if (point.isFlagged()) {
               options = markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
            } else {
               options = markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            }

            return googleMap.addMarker(options);
         case 1:
            return googleMap.addMarker(markerOptions);
         default:
            return googleMap.addMarker(markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
      }
   }

   /**
    * Recolours an existing marker after its point changed, with the same scheme as addPointMarker,
    * except that types other than 0, 1 and 2 keep their icon. lastType records the current type in
    * every case.
    */
   public void updateMarkerIcon(MarkerEntry markerPoint) {
      switch (markerPoint.point.type) {
         case 0:
            if (markerPoint.point.isFlagged()) {
               markerPoint.marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
            } else {
               markerPoint.marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            }
            break;
         case 1:
            markerPoint.marker.setIcon(BitmapDescriptorFactory.defaultMarker());
            break;
         case 2:
            markerPoint.marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            break;
      }
      markerPoint.lastType = markerPoint.point.type;
   }

   /**
    * Removes each map marker and clears the list. An exception from any entry ends the loop, and
    * the remaining entries stay in the list with only a stack trace printed.
    */
   public void removeAllMarkers() {
      try {
         for (MarkerEntry entry : markers) {
            entry.marker.remove();
            entry.marker = null;
         }
         markers.clear();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onInfoWindowClick(Marker marker) {
      // Points of type 2, and markers with no entry such as the position marker, only close the
      // info window. Other points offer deletion in a dialog that back and outside taps can't
      // dismiss.
      RadarPoint point = findPointByMarker(marker);
      if (point == null || point.type == 2) {
         marker.hideInfoWindow();
      } else {
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setCancelable(false);
         builder.setTitle(getString(R.string.delete));
         builder.setMessage(getString(R.string.delete_points_text));
         builder.setNegativeButton(getString(R.string.BUTTON_NAME_CANCEL), null);
         builder.setPositiveButton(getString(R.string.BUTTON_NAME_OK), (dialog, which) -> confirmDelete(point, dialog, which));
         builder.create().show();
      }
   }

   private void confirmDelete(RadarPoint point, DialogInterface dialog, int which) {
      // A second confirm while a delete is still pending is dropped.
      if (!sendEnabled) return;
      requestDelete(point);
   }

   /**
    * Linear search by marker equality; returns null when no entry holds the marker.
    */
   private RadarPoint findPointByMarker(Marker marker) {
      for (MarkerEntry markerPoint : markers) {
         if (markerPoint.marker.equals(marker)) return markerPoint.point;
      }
      return null;
   }

   @Override
   public void onMapReady(GoogleMap map) {
      googleMap = map;
      // Registering this fragment routes info window taps to onInfoWindowClick.
      googleMap.setOnInfoWindowClickListener(this);

      checkLocationPermission();

      UiSettings settings = googleMap.getUiSettings();
      settings.setCompassEnabled(true);
      // The map's own zoom and location buttons are hidden; the fragment's ImageButtons take those
      // roles.
      settings.setZoomControlsEnabled(false);
      settings.setMyLocationButtonEnabled(false);
   }

   @Override
   public void onTaskResult(TaskResult result) {
      // Applies the three change lists in order. Added entries get a new marker before they are
      // stored, updated ones get a new title and icon, and removed ones lose their marker and list
      // entry. An exception skips the rest of the result, but the queue still advances below.
      try {
         ArrayList<MarkerEntry> added = result.getAdded();
         if (added != null) {
            for (MarkerEntry markerPoint : added) {
               markerPoint.marker = addPointMarker(markerPoint.point);
               logMarker(markerPoint);
               markers.add(markerPoint);
            }
         }

         ArrayList<MarkerEntry> updated = result.getUpdated();
         if (updated != null) {
            for (MarkerEntry markerPoint : updated) {
               logMarker(markerPoint);
               updateMarkerIcon(markerPoint);
            }
         }

         for (MarkerEntry markerPoint : result.getRemoved()) {
            markerPoint.marker.remove();
            markers.remove(markerPoint);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Clearing runningTask lets runNextTask start the next task. The finished task is still at
      // the head, so it is removed first.
      runningTask = null;
      removeFirstTask();
      runNextTask();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
      mapView.onLowMemory();
   }

   @Override
   public void onClick(View v) {
      if (v == myLocationButton) {
         appState.followLocation = !appState.followLocation;
         updateLocationButtonTint();
         if (appState.followLocation) {
            zoomLevel = 15;
            moveCameraToMyLocation(zoomLevel);
         }
      } else if (v == zoomInButton) {
         googleMap.animateCamera(CameraUpdateFactory.zoomIn());
         // zoomIn steps one level, so the expected zoom is the current camera zoom plus one,
         // capped at the map's maximum. Example: at 15 it records 16; at the maximum it stays
         // there.
         zoomLevel = googleMap.getCameraPosition().zoom + 1;
         if (zoomLevel > googleMap.getMaxZoomLevel()) zoomLevel = googleMap.getMaxZoomLevel();
      } else if (v == zoomOutButton) {
         googleMap.animateCamera(CameraUpdateFactory.zoomOut());
         // Zoom out mirrors this: one level down, floored at the minimum level.
         zoomLevel = googleMap.getCameraPosition().zoom - 1;
         if (zoomLevel < googleMap.getMinZoomLevel()) zoomLevel = googleMap.getMinZoomLevel();
      }

      AppLogger.log(TAG, "ZOOM LEVEL: " + zoomLevel);
   }

   /**
    * Static handlers that only post a ShowPageEvent, with index 1 here and 3 in panRight. The map
    * itself does not move.
    */
   private static void panLeft(View v) {
      ShowPageEvent event = new ShowPageEvent(1);
      EventBus.getDefault().post(event);
   }

   private static void panRight(View v) {
      ShowPageEvent event = new ShowPageEvent(3);
      EventBus.getDefault().post(event);
   }

   /**
    * Only event types 7, 23 and 17 are handled. Type 7 fades the alarm view only when its value is
    * 0.
    */
   public void onEventMainThread(ServiceEvent event) {
      int type = event.getType();
      int subtype = event.getValue();

      switch (type) {
         case 7:
            if (subtype == 0) currentAlarmView.scheduleFadeOut();
            break;
         case 23:
            // Ends the delete block set by requestDelete.
            sendEnabled = true;
            break;
         case 17:
            ArrayList<Alert> alarmEntries = event.getAlarms();
            Alert alarmEntry;
            // What is shown depends on appState.alertMode. Modes outside the listed values show
            // nothing, but the tint and camera are still refreshed below.
            switch (appState.alertMode) {
               case 6:
               case 7:
               case 8:
               case 9:
                  // In these modes the newest alarm, the last list entry, is shown.
                  if (alarmEntries.isEmpty()) break;
                  alarmEntry = alarmEntries.get(alarmEntries.size() - 1);
                  currentAlarmView.showAlarm(alarmEntry);
                  break;
               case 10:
               case 15:
               case 19:
               case 20:
                  // These modes show the newest alarm only when the tracker has an active alarm
                  // that is not muted. The index passed to the view is one-based: active index 0
                  // shows as 1.
                  AlarmTracker tracker = event.getAlarmTracker();
                  RadarAlarm radarAlarm = tracker.getActiveAlarm();
                  if (radarAlarm != null && !radarAlarm.isMuted() && !alarmEntries.isEmpty()) {
                     alarmEntry = alarmEntries.get(alarmEntries.size() - 1);
                     currentAlarmView.showAlarm(alarmEntry);
                     currentAlarmView.setCurrentAlarmIndex(tracker.getActiveIndex() + 1);
                  }
            }
            updateLocationButtonTint();
            // Each alarm list event also recenters the camera while following, once the map
            // exists.
            if (appState.followLocation && googleMap != null) moveCameraToMyLocation(zoomLevel);

            break;
      }
   }

   /**
    * data must hold at least two bytes: byte 0 selects the group and byte 1 the kind. Both are
    * read unsigned, so bytes above 127 compare as 144 or 145 instead of as negative numbers.
    */
   public void onEventMainThread(PacketEvent event) {
      byte[] data = event.getData();
      Alert entry = event.getAlarm();

      int identifier = PacketCodec.toUnsigned(data[0]);
      int type = PacketCodec.toUnsigned(data[1]);

      // Identifier 144 shows or fades the alarm by kind, 145 only logs, and any other identifier
      // handles kinds 0x09, 0x01 and 0x0B.
      switch (identifier) {
         case 144:
            switch (type) {
               case 0x04:
               case 0x05:
               case 0x06:
               case 0x07:
               case 0x08:
               case 0x09:
               case 0x0A:
               case 0x0F:
                  currentAlarmView.showAlarm(entry);
                  break;
               case 0x02:
               case 0x03:
               case 0x68:
                  currentAlarmView.scheduleFadeOut();
                  break;
            }
            break;
         case 145:
            AppLogger.log(TAG, "" + identifier);
            break;
         default:
            switch (type) {
               case 0x09:
                  // For kind 0x09, a muted active alarm hides the view at once. Otherwise a
                  // non-null entry is shown with the tracker's one-based index. Kinds 0x01 and
                  // 0x0B show the entry without that null check.
                  AlarmTracker tracker = event.getAlarmTracker();
                  RadarAlarm radarAlarm = tracker.getActiveAlarm();
                  boolean muted = radarAlarm != null && radarAlarm.isMuted();

                  if (muted) {
                     currentAlarmView.fadeOutImmediately();
                  } else {
                     if (entry != null) {
                        currentAlarmView.showAlarm(entry);
                        currentAlarmView.setCurrentAlarmIndex(tracker.getActiveIndex() + 1);
                     }
                  }
                  break;
               case 0x01:
               case 0x0B:
                  currentAlarmView.showAlarm(entry);
                  break;
            }
            break;
      }
   }

   /**
    * Returns until the map is ready. Any non-null location is kept for camera follow, whatever the
    * type. Type 1 with a location creates the position marker on first use and afterwards only
    * moves it; type 0 removes it.
    */
   public void onEventMainThread(LocationEvent event) {
      if (googleMap == null) return;
      Location location = event.getLocation();

      int type = event.getType();

      if (location != null) lastLocation = location;

      LatLng position;
      if (type == 1) {
         if (location != null) {
            position = new LatLng(location.getLatitude(), location.getLongitude());
            if (myLocationMarker == null) {
               // The 0.5 anchor centers the icon on the position. The z-index of 2000 draws it
               // above point markers, which keep the default z-index of 0.
               myLocationMarker = googleMap.addMarker(new MarkerOptions()
                     .position(position)
                     .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_my_location))
                     .anchor(0.5f, 0.5f));

               myLocationMarker.setZIndex(2000f);
            }
            myLocationMarker.setPosition(position);
         }
      } else if (type == 0) {
         if (myLocationMarker != null) {
            myLocationMarker.remove();
            myLocationMarker = null;
         }
      }

      if (appState.followLocation) moveCameraToMyLocation(zoomLevel);

      // While points are hidden in AppState, every location event clears the markers again.
      // Markers added by later tasks therefore last only until the next location event.
      if (!appState.showPoints) removeAllMarkers();
   }

   public void onEventMainThread(ModeEvent event) {
      // Mode 0 clears the alarm view, every marker, and all pending and running tasks.
      if (event.getMode() == 0) {
         currentAlarmView.scheduleFadeOut();
         removeAllMarkers();
         cancelTasks();
      }
   }

   public void onEventMainThread(PointMessage event) {
      // The task gets a copy of the markers list, which it checks against the message.
      TaskItem item = new TaskItem(event, markers, this);
      MapTask task = new MapTask(item);
      // Each message becomes one task at the tail of the queue; runNextTask starts it at once only
      // when nothing is running.
      enqueueTask(task);
      runNextTask();
   }

   /**
    * The parameter hides the static zoomLevel; callers pass that field. Without a stored location
    * the camera does not move.
    */
   private void moveCameraToMyLocation(float zoomLevel) {
      if (lastLocation == null) return;

      LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
      CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
      googleMap.animateCamera(update);
   }


   /**
    * Clears the queue and cancels the running task with interruption allowed. Clearing runningTask
    * lets a later message start a new task.
    */
   private void cancelTasks() {
      taskQueue.clear();

      if (runningTask != null) {
         runningTask.cancel(true);
         runningTask = null;
      }
   }

   private void requestDelete(RadarPoint point) {
      sendEnabled = false;
      EventBus.getDefault().post(new Command(23, point));
   }

   /**
    * Called from onDestroy after mapView.onDestroy. Markers and tasks are cleared first, while
    * their lists still exist, and then every reference is dropped; the position marker is removed
    * last.
    */
   private void releaseResources() {
      removeAllMarkers();
      cancelTasks();

      googleMap = null;
      taskQueue = null;
      markers = null;

      mapView = null;
      appState = null;

      arrowLeftButton = null;
      arrowRightButton = null;
      zoomInButton = null;
      zoomOutButton = null;
      myLocationButton = null;
      currentAlarmView = null;
      buttonPager = null;
      pagerAdapter = null;
      pageIndicator = null;

      if (myLocationMarker != null) {
         myLocationMarker.remove();
         myLocationMarker = null;
      }
   }
}
