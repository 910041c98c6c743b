/*
 * Pairs a point type with its points. The list is kept by reference, not copied.
 */
package events;

import java.util.ArrayList;

import points.RadarPoint;

/**
 * Suppression points of one type for the map.
 */
public class PointMessage {

  private final int type;
  private final ArrayList<RadarPoint> points;

  public PointMessage(int type, ArrayList<RadarPoint> points) {
    this.type = type;
    this.points = points;
  }

  public int getType() {
    return type;
  }

  public ArrayList<RadarPoint> getPoints() {
    return points;
  }
}
