package storage;

public interface StoreCallback {
  /** Called on the main thread with the file's contents, or null when it could not be read. */
  void onStoreLoaded(StoreData data);
}
