// Stand-in for the Google Maps renderer (play-services-maps): marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
  public static final float HUE_GREEN = 120.0f;
  public static final float HUE_AZURE = 210.0f;
  public static final float HUE_VIOLET = 270.0f;

  private BitmapDescriptorFactory() {
  }

  /** The default pin is red, hue 0. */
  public static BitmapDescriptor defaultMarker() {
    return new BitmapDescriptor(0, 0);
  }

  public static BitmapDescriptor defaultMarker(float hue) {
    return new BitmapDescriptor(hue, 0);
  }

  public static BitmapDescriptor fromResource(int resourceId) {
    return new BitmapDescriptor(0, resourceId);
  }
}
