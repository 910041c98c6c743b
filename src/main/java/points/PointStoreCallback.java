package points;

public interface PointStoreCallback {
  /** Called on the main thread once a PointSaveTask has written the file. */
  void onStoreSaved(Boolean success);
}
