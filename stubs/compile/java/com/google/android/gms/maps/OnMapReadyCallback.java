// Stand-in for the Google Maps renderer (play-services-maps): its map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
  void onMapReady(GoogleMap map);
}
