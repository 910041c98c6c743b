package tasks;

import android.location.Location;
import android.os.AsyncTask;

import java.util.ArrayList;

import points.RadarPoint;
import radar.alarm.AlarmTracker;

/**
 * Merges one track into the saved points. Points the track collected that are not saved yet are
 * added. A frozen track removes instead: the group of the point the device matched, and the
 * groups of saved points of the same code within 100 m of a point of the track.
 */
public class TaskItem extends AsyncTask<TaskParams, Void, TaskResult> {
  private static final float RADIUS = 100;

  private TaskParams params;

  public TaskItem(TaskParams params) {
    this.params = params;
  }

  /**
   * The lists are copied here, on the main thread, since the tracker keeps changing them while
   * the task runs.
   */
  public TaskParams createParams(long version) {
    TaskParams p = new TaskParams(new ArrayList<>(params.savedPoints), new ArrayList<>(params.trackPoints), params.callback, params.suppressedPoint, params.frozen);
    p.version = version;
    params = p;
    return p;
  }

  @Override
  protected TaskResult doInBackground(TaskParams... taskParams) {
    TaskParams p = taskParams[0];
    TaskResult result = new TaskResult();

    try {
      if (!p.frozen) {
        for (RadarPoint point : p.trackPoints) {
          if (AlarmTracker.findPointByUid(point.uid, p.savedPoints) != null || result.toAdd.contains(point)) continue;

          point.type = RadarPoint.Type.Suppressed.getValue();
          result.toAdd.add(point);
        }
        return result;
      }

      AlarmTracker.addWithNeighbors(p.suppressedPoint, p.savedPoints, result.toRemove);

      float[] distance = new float[1];
      for (RadarPoint point : p.trackPoints) {
        for (RadarPoint saved : p.savedPoints) {
          if (saved.code != point.code || result.toRemove.contains(saved)) continue;

          Location.distanceBetween(point.latitude, point.longitude, saved.latitude, saved.longitude, distance);
          if (distance[0] <= RADIUS) AlarmTracker.addWithNeighbors(saved, p.savedPoints, result.toRemove);
        }
      }
      return result;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /** Each task moves the version on by one. */
  @Override
  protected void onPostExecute(TaskResult result) {
    params.callback.onTaskDone(result, params.version + 1);
  }
}
