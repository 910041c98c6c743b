package distance;

import java.util.ArrayList;

import points.RadarPoint;

public interface LocationCallback {
  /** Called on the main thread with the points a DistanceTask measured. */
  void onPointsLoaded(ArrayList<RadarPoint> points);
}
