// Stand-in for the Google Maps renderer (play-services-maps): a marker on the map. Title, z-index
// and info window only change the drawing, which the stand-in does not have.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
  private final List<Marker> map;
  private LatLng position;
  private BitmapDescriptor icon;

  public Marker(List<Marker> map, MarkerOptions options) {
    this.map = map;
    position = options.position;
    icon = options.icon;
  }

  public LatLng getPosition() {
    return position;
  }

  public BitmapDescriptor getIcon() {
    return icon;
  }

  public void setPosition(LatLng latLng) {
    position = latLng;
  }

  public void setIcon(BitmapDescriptor descriptor) {
    icon = descriptor;
  }

  public void remove() {
    map.remove(this);
  }

  public void hideInfoWindow() {
  }

  public void setTitle(String title) {
  }

  public void setZIndex(float zIndex) {
  }
}
