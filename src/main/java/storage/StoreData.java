/*
 * Holds a point list read from a store, with the version number saved alongside it.
 */
package storage;

import java.util.ArrayList;

import points.RadarPoint;

public class StoreData {
  public ArrayList<RadarPoint> points;
  public long version;

  StoreData(ArrayList<RadarPoint> points, long version) {
    this.points = points;
    this.version = version;
  }
}
