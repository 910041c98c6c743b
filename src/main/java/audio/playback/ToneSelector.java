/*
 * Rebuilds a SoundBank for a voice profile and complexity. It picks one of four asset folders and
 * clears the bank, then SoundSession.populate refills it and clips are pointed at that folder, or
 * at audio/Common for clips marked female.
 */
package audio.playback;

import voice.SoundSession;

public class ToneSelector {
  private static String toneAssetPath(int index) {
    switch (index) {
      case 0:
        return "audio/MaleSimplex";

      case 1:
        return "audio/MaleComplex";

      case 2:
        return "audio/FemaleSimplex";

      case 3:
        return "audio/FemaleComplex";
    }
    // An index outside 0 to 3 gives null, though playTone only produces 0 to 3.
    return null;
  }

  public static void playTone(SoundBank sounds, int profile, int complexity) {
    int index;
    if (profile == 0) {
      // For example, profile 0 with complexity 0 selects index 3, audio/FemaleComplex, and a
      // nonzero profile with complexity 5 selects index 0, audio/MaleSimplex.
      index = (complexity == 0) ? 3 : 2;
    } else {
      index = (complexity == 0) ? 1 : 0;
    }
    loadTone(sounds, toneAssetPath(index));
  }

  private static void loadTone(SoundBank sounds, String basePath) {
    sounds.clearTracks();
    sounds.clearClips();
    SoundSession.populate(sounds);
    sounds.assignPaths(basePath, "audio/Common");
  }
}
