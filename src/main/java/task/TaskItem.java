package task;

import java.util.ArrayList;

import events.PointMessage;
import points.RadarPoint;

public class TaskItem {
  private final ArrayList<RadarPoint> points;
  private final ArrayList<MarkerEntry> markers;
  private final TaskListener listener;

  /**
   * The markers list is copied here, on the main thread, since the fragment clears its list while
   * the task runs.
   */
  public TaskItem(PointMessage event, ArrayList<MarkerEntry> markers, TaskListener listener) {
    this.points = event.getPoints();
    this.markers = new ArrayList<>(markers);
    this.listener = listener;
  }

  ArrayList<RadarPoint> getPoints() {
    return points;
  }

  ArrayList<MarkerEntry> getMarkers() {
    return markers;
  }

  TaskListener getListener() {
    return listener;
  }
}
