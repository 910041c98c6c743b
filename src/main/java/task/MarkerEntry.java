package task;

import com.google.android.gms.maps.model.Marker;

import points.RadarPoint;

/** A point on the map and its marker. */
public class MarkerEntry {
  public Marker marker;
  public RadarPoint point;
  /** The type the icon shows. */
  public int lastType;
  /** The flag the icon shows. */
  boolean flagged;

  MarkerEntry(RadarPoint point) {
    this.point = point;
  }
}
