package events;

/**
 * A settings segment was chosen: the segmented view's id and the chosen value.
 */
public class SegmentSelectedEvent {

  private final int viewId;
  private final int selection;

  public SegmentSelectedEvent(int viewId, int selection) {
    this.viewId = viewId;
    this.selection = selection;
  }

  public int getViewId() {
    return viewId;
  }

  public int getSelection() {
    return selection;
  }
}
