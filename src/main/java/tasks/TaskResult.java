/*
 * Points a merge task would add to or remove from the saved points.
 */
package tasks;

import java.util.ArrayList;

import points.RadarPoint;

public class TaskResult {
  public ArrayList<RadarPoint> toAdd = new ArrayList<>();
  public ArrayList<RadarPoint> toRemove = new ArrayList<>();
}
