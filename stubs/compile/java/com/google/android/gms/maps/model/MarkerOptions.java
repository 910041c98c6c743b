// Stand-in for the Google Maps renderer (play-services-maps): how a new marker looks.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
  LatLng position;
  BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();

  public MarkerOptions position(LatLng latLng) {
    position = latLng;
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor descriptor) {
    icon = descriptor;
    return this;
  }

  // The anchor only places the drawn icon, which the stand-in does not draw.
  public MarkerOptions anchor(float u, float v) {
    return this;
  }
}
