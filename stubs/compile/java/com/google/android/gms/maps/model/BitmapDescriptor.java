// Stand-in for the Google Maps renderer (play-services-maps): a marker icon, either the default
// pin in a hue or a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
  public final float hue;
  public final int resourceId;

  BitmapDescriptor(float hue, int resourceId) {
    this.hue = hue;
    this.resourceId = resourceId;
  }
}
