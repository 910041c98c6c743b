package distance;

import android.location.Location;

import java.util.ArrayList;

import points.RadarPoint;

public class DistanceParams {
  final Location location;
  final ArrayList<RadarPoint> points;
  final LocationCallback callback;

  /** The points are copied here, on the caller's thread, since the caller keeps changing its list. */
  public DistanceParams(Location location, ArrayList<RadarPoint> points, LocationCallback callback) {
    this.location = location;
    this.points = new ArrayList<>(points);
    this.callback = callback;
  }
}
