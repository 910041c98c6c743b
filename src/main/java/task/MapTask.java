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
        entry.flagged = point.isFlagged();
        updated.add(entry);
      }
    }

    ArrayList<MarkerEntry> added = new ArrayList<>();
    for (RadarPoint point : points.values()) {
      added.add(new MarkerEntry(point));
    }

    return new TaskResult(added, updated, removed);
  }

  @Override
  protected void onPostExecute(TaskResult result) {
    item.getListener().onTaskResult(result);
  }
}
