/*
 * Measures the distances on a background thread and passes the points to the params' callback on
 * the main thread.
 */
package distance;

import android.location.Location;
import android.os.AsyncTask;

import java.util.ArrayList;

import points.RadarPoint;

/**
 * Sets each point's distance in metres from the location and hands the points back.
 */
public class DistanceTask extends AsyncTask<DistanceParams, Void, ArrayList<RadarPoint>> {
  private LocationCallback callback;

  @Override
  protected ArrayList<RadarPoint> doInBackground(DistanceParams... params) {
    DistanceParams p = params[0];
    callback = p.callback;
    // distanceBetween writes the distance into result[0], so one array serves every point.
    float[] result = new float[1];

    // The list is the copy DistanceParams made, but its points are the caller's objects, so their
    // distance changes in place.
    for (RadarPoint point : p.points) {
      Location.distanceBetween(p.location.getLatitude(), p.location.getLongitude(), point.latitude, point.longitude, result);
      point.distance = result[0];
    }

    return p.points;
  }

  @Override
  protected void onPostExecute(ArrayList<RadarPoint> points) {
    // AsyncTask runs this on the main thread, after doInBackground has set the callback.
    callback.onPointsLoaded(points);
  }
}
