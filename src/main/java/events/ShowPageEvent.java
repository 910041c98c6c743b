package events;

/**
 * Show a page of the main pager.
 */
public class ShowPageEvent {

  private final int page;

  public ShowPageEvent(int page) {
    this.page = page;
  }

  public int getPage() {
    return page;
  }
}
