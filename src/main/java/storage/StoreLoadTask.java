/*
 * Reads a version number and then a serialized point list from an app-private file off the main
 * thread, and hands the result, or null on any exception, to the caller's callback.
 */
package storage;

import android.content.Context;
import android.os.AsyncTask;

import com.norrano.alpconnect.application.MyApplication;

import java.io.ObjectInputStream;
import java.util.ArrayList;

import points.RadarPoint;

/**
 * Reads a points file written by points.PointSaveTask. A missing or unreadable file gives null.
 */
public class StoreLoadTask extends AsyncTask<StoreLoadParams, Void, StoreData> {
  private StoreCallback callback;

  @Override
  @SuppressWarnings("unchecked")
  protected StoreData doInBackground(StoreLoadParams... params) {
    StoreLoadParams p = params[0];
    // Kept in a field because onPostExecute receives only the result, and it runs after this
    // method returns.
    callback = p.callback;
    Context context = MyApplication.getInstance().getApplicationContext();

    try (ObjectInputStream object = new ObjectInputStream(context.openFileInput(p.fileName))) {
      // The version long comes first in the stream, so it must be read before the list object.
      long version = object.readLong();
      return new StoreData((ArrayList<RadarPoint>) object.readObject(), version);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected void onPostExecute(StoreData data) {
    callback.onStoreLoaded(data);
  }
}
