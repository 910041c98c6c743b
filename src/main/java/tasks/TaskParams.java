package tasks;

import java.util.ArrayList;

import points.RadarPoint;

public class TaskParams {
  final ArrayList<RadarPoint> savedPoints;
  final ArrayList<RadarPoint> trackPoints;
  final TaskCallback callback;
  final RadarPoint suppressedPoint;
  final boolean frozen;
  long version;

  /**
   * A track's points and the saved points. A frozen track (delete mode) removes saved points,
   * any other adds its points.
   */
  public TaskParams(ArrayList<RadarPoint> savedPoints, ArrayList<RadarPoint> trackPoints, TaskCallback callback, RadarPoint suppressedPoint, boolean frozen) {
    this.savedPoints = savedPoints;
    this.trackPoints = trackPoints;
    this.callback = callback;
    this.suppressedPoint = suppressedPoint;
    this.frozen = frozen;
  }
}
