/*
 * A SoundTrack that ignores the group option, so an option given by playSecondary has no effect on
 * it.
 */
package audio.playback;

public class SingleGroupTrack extends SoundTrack {
  @Override
  public void onGroupSelected(int index) {
  }
}
