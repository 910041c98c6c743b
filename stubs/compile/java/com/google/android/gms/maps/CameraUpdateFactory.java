// Stand-in for the Google Maps renderer (play-services-maps): camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  /**
   * Works without map initialization, unlike Play services, which throws.
   */
  public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
    return new CameraUpdate(latLng, zoom, 0);
  }

  public static CameraUpdate zoomIn() {
    return new CameraUpdate(null, 0, 1);
  }

  public static CameraUpdate zoomOut() {
    return new CameraUpdate(null, 0, -1);
  }
}
