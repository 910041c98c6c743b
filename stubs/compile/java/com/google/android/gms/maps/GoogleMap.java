// Stand-in for the Google Maps renderer (play-services-maps): the map. It keeps the markers, the
// camera and the info-window listener; a camera animation ends on the main thread after the call.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
  private static final float MIN_ZOOM = 2;
  private static final float MAX_ZOOM = 21;

  public interface OnInfoWindowClickListener {
    void onInfoWindowClick(Marker marker);
  }

  /** The markers on the map, oldest first. */
  public final ArrayList<Marker> markers = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final UiSettings uiSettings = new UiSettings();
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
  private OnInfoWindowClickListener infoWindowClickListener;

  GoogleMap() {
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(markers, options);
    markers.add(marker);
    return marker;
  }

  public void animateCamera(CameraUpdate update) {
    handler.post(() -> camera = update.apply(camera, MIN_ZOOM, MAX_ZOOM));
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  public float getMaxZoomLevel() {
    return MAX_ZOOM;
  }

  public float getMinZoomLevel() {
    return MIN_ZOOM;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  // The stand-in draws no my-location layer.
  public void setMyLocationEnabled(boolean enabled) {
  }

  public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    infoWindowClickListener = listener;
  }

  /** What a tap on a marker's info window does. */
  public void clickInfoWindow(Marker marker) {
    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
  }
}
