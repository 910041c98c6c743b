package task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import points.RadarPoint;

/**
 * Compares the points of a message with the markers on the map, by uid.
 */
public class MapTask extends AsyncTask<TaskItem, Void, TaskResult> {
  private final TaskItem item;

  public MapTask(TaskItem item) {
    this.item = item;
  }

  public TaskItem getItem() {
    return item;
  }

  @Override
  protected TaskResult doInBackground(TaskItem... items) {
    LinkedHashMap<Long, RadarPoint> points = new LinkedHashMap<>();
    for (RadarPoint point : items[0].getPoints()) {
      points.putIfAbsent(point.uid, point);
    }

    ArrayList<MarkerEntry> updated = new ArrayList<>();
    ArrayList<MarkerEntry> removed = new ArrayList<>();
    for (MarkerEntry entry : items[0].getMarkers()) {
      RadarPoint point = points.remove(entry.point.uid);
      if (point == null) {
        removed.add(entry);
      } else if (point.type != entry.lastType || point.isFlagged() != entry.flagged) {
        entry.point = point;
        updated.add(entry);
      }
    }

    ArrayList<MarkerEntry> added = new ArrayList<>();
    for (RadarPoint point : points.values()) {
      added.add(new MarkerEntry(point));
    }

    return new TaskResult(added, updated, removed);
  }

  /**
   * The listener draws the icons from the points as they are now, on the main thread, so the
   * type and flag drawn are recorded here (updateMarkerIcon records the type itself).
   */
  @Override
  protected void onPostExecute(TaskResult result) {
    for (MarkerEntry entry : result.getAdded()) {
      entry.lastType = entry.point.type;
      entry.flagged = entry.point.isFlagged();
    }
    for (MarkerEntry entry : result.getUpdated()) {
      entry.flagged = entry.point.isFlagged();
    }
    item.getListener().onTaskResult(result);
  }
}
