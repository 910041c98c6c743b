package messages;

/**
 * One alert of the history: its title (the alarm text) and info line.
 */
public class Alert {

  private final String title;
  private final String info;
  private boolean demo;

  public Alert(String title, String info) {
    this.title = title;
    this.info = info;
  }

  public String getTitle() {
    return title;
  }

  public String getInfo() {
    return info;
  }

  /** Marks an alert made by the demo. */
  public void setDemo(boolean demo) {
    this.demo = demo;
  }
}
