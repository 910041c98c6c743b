/*
 * Carries one focus result: played tells whether focus was held or requested, and state holds the
 * request result code, -1 when none was made or 1 from markPlayed.
 */
package audio.playback;

public class PlaybackStatus {
  private boolean played;
  private int state;

  public PlaybackStatus() {
    played = false;
    state = -1;
  }

  public boolean isPlayed() {
    return played;
  }

  public int getState() {
    return state;
  }

  public void markPlayed() {
    played = true;
    state = 1;
  }

  public void setPlayed(boolean played) {
    this.played = played;
  }

  public void setState(int state) {
    this.state = state;
  }
}
