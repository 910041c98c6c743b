package points;

import android.content.Context;
import android.os.AsyncTask;

import com.norrano.alpconnect.application.MyApplication;

import java.io.ObjectOutputStream;

/**
 * Writes the points to the app's private file: the version, then the list. StoreLoadTask reads
 * the same format back.
 */
public class PointSaveTask extends AsyncTask<PointSaveParams, Void, Boolean> {
  private PointStoreCallback callback;

  @Override
  protected Boolean doInBackground(PointSaveParams... params) {
    PointSaveParams p = params[0];
    callback = p.callback;
    Context context = MyApplication.getInstance().getApplicationContext();

    try (ObjectOutputStream object = new ObjectOutputStream(context.openFileOutput(p.fileName, Context.MODE_PRIVATE))) {
      object.writeLong(p.version);
      object.writeObject(p.points);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  protected void onPostExecute(Boolean result) {
    callback.onStoreSaved(result);
  }
}
