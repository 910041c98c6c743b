package points;

import java.util.ArrayList;

public class PointSaveParams {
  final ArrayList<RadarPoint> points;
  final String fileName;
  final PointStoreCallback callback;
  final long version;

  /**
   * The points are copied here, on the caller's thread, since the caller keeps changing its list
   * while the task writes. Every point in the file is of the given type, and uid is its key.
   */
  public PointSaveParams(RadarPoint.Type type, ArrayList<RadarPoint> points, String fileName, PointStoreCallback callback, long version, String keyName) {
    this.points = new ArrayList<>(points);
    this.fileName = fileName;
    this.callback = callback;
    this.version = version;
  }
}
