package events;

/**
 * Progress of an update: stage (0 none, 1 firmware, 2 configuration), step, and the position in
 * the transfer.
 */
public class StatusEvent {

  private final int step;
  private final int stage;
  private int current;
  private int total;

  public StatusEvent(int step, int stage) {
    this.step = step;
    this.stage = stage;
  }

  public StatusEvent(int step, int stage, int current, int total) {
    this(step, stage);
    this.current = current;
    this.total = total;
  }

  public int getStage() {
    return stage;
  }

  public int getStep() {
    return step;
  }

  public int getCurrent() {
    return current;
  }

  public int getTotal() {
    return total;
  }
}
