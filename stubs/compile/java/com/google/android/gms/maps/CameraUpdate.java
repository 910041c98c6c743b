// Stand-in for the Google Maps renderer (play-services-maps): a camera move. A null target keeps
// the camera's target and adds zoomBy to its zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
  private final LatLng target;
  private final float zoom;
  private final float zoomBy;

  CameraUpdate(LatLng target, float zoom, float zoomBy) {
    this.target = target;
    this.zoom = zoom;
    this.zoomBy = zoomBy;
  }

  CameraPosition apply(CameraPosition from, float minZoom, float maxZoom) {
    float newZoom = target != null ? zoom : from.zoom + zoomBy;
    return new CameraPosition(target != null ? target : from.target, Math.max(minZoom, Math.min(maxZoom, newZoom)));
  }
}
