// Stand-in for the Google Maps renderer (play-services-maps): the map's own controls, which the
// stand-in does not draw.
package com.google.android.gms.maps;

public final class UiSettings {
  UiSettings() {
  }

  public void setCompassEnabled(boolean enabled) {
  }

  public void setMyLocationButtonEnabled(boolean enabled) {
  }

  public void setZoomControlsEnabled(boolean enabled) {
  }
}
