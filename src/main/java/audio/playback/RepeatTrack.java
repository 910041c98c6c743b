package audio.playback;

/**
 * Track whose looping tail sounds one more pass each time a group is selected, with a pause of
 * the selected length in ms after each tail clip; radar alarms pass a shorter pause for a
 * stronger signal.
 */
public class RepeatTrack extends SoundTrack {
  private long pauseMs;

  @Override
  public void onGroupSelected(int pause) {
    pauseMs = pause;
    // Before start the pool is null and start plays the track itself.
    if (pool != null) {
      replay();
    }
  }

  @Override
  protected long pauseAfter() {
    return index >= count - loopOffset ? pauseMs : 0;
  }
}
