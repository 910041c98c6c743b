/*
 * Describes one clip: its index, which also names its asset file, the asset path, the duration and
 * the SoundPool sample id. A flag picks the second asset folder. Duration and sample id stay 0
 * until SoundTrack.start loads the clip.
 */
package audio.playback;

public class SoundItem {
  private int index;
  private String assetPath;
  private long durationMs;
  private int loadedId;
  private boolean female;

  public SoundItem(int index) {
    this.index = index;
    durationMs = 0L;
    loadedId = 0;
    assetPath = "";
    female = false;
  }

  public long getDurationMs() {
    return durationMs;
  }

  public String getAssetPath() {
    return assetPath;
  }

  public int getLoadedId() {
    return loadedId;
  }

  public int getIndex() {
    return index;
  }

  public boolean isFemale() {
    return female;
  }

  public void setFemale(boolean value) {
    female = value;
  }

  public void setDurationMs(long durationMs) {
    this.durationMs = durationMs;
  }

  public void setAssetPath(String assetPath) {
    this.assetPath = assetPath;
  }

  public void setLoadedId(int loadedId) {
    this.loadedId = loadedId;
  }
}
