package storage;

import points.RadarPoint;

public class StoreLoadParams {
  final String fileName;
  final StoreCallback callback;

  /** The file holds points of the given type, keyed by uid, in the format PointSaveTask writes. */
  public StoreLoadParams(RadarPoint.Type type, String fileName, int fields, int format, String keyName, StoreCallback callback) {
    this.fileName = fileName;
    this.callback = callback;
  }
}
