package task;

import java.util.ArrayList;

public class TaskResult {
  private final ArrayList<MarkerEntry> added;
  private final ArrayList<MarkerEntry> updated;
  private final ArrayList<MarkerEntry> removed;

  TaskResult(ArrayList<MarkerEntry> added, ArrayList<MarkerEntry> updated, ArrayList<MarkerEntry> removed) {
    this.added = added;
    this.updated = updated;
    this.removed = removed;
  }

  /** New entries; their marker is still null. */
  public ArrayList<MarkerEntry> getAdded() {
    return added;
  }

  /** Entries whose point changed type or flag. */
  public ArrayList<MarkerEntry> getUpdated() {
    return updated;
  }

  /** Entries whose point is gone. */
  public ArrayList<MarkerEntry> getRemoved() {
    return removed;
  }
}
