package voice;

import audio.playback.RepeatTrack;
import audio.playback.SingleGroupTrack;
import audio.playback.SoundBank;
import audio.playback.SoundTrack;
import audio.playback.SoundItem;

/**
 * Fills a sound bank with the clips and (group, id) tracks of a voice set. Every voice folder
 * (female/male, complex/simplex) holds the same clip numbers, so one table serves all four sets:
 * 1 laser, 2 front, 3 rear, 4 F1, 5 F2, 6 F3, 7 R1, 8 R2, 9 radar, 10 the name of warning 1,
 * 11 X band, 12 K band, 13 Ka band, 14 warning, 15 error, 16 POP, 17 MTR, 18 connected,
 * 19 disconnected, 20 mute, 21 PDC mute, 22 mute off, 23 profile changed, 24 mode changed,
 * 25 update failed, 26 to 34 the names of warnings 2, 3, 5, 8, 10, 11, 12, 13, 14, and 35 to 45
 * the numbers one to eleven. Tones 60 (laser), 61 (radar) and 62 (chime) come from audio/Common.
 * A clip shared by tracks sits at the same place in each, so it gets the same sample id in every
 * track's pool.
 */
public class SoundSession {
  private static final int[] WARNINGS = {1, 2, 3, 5, 8, 10, 11, 12, 13, 14};
  private static final int[] WARNING_NAMES = {10, 26, 27, 28, 29, 30, 31, 32, 33, 34};
  private static final int[] RADAR_GROUPS = {10, 15, 19, 20, 110};
  private static final int[] BANDS = {1, 2, 4, 5, 6};
  private static final int[] BAND_NAMES = {11, 12, 13, 16, 17};

  public static void populate(SoundBank bank) {
    for (int n = 1; n <= 45; n++) {
      bank.addClip(new SoundItem(n));
    }
    for (int n = 60; n <= 62; n++) {
      SoundItem tone = new SoundItem(n);
      // The "female" flag puts a clip in the second (common) folder.
      tone.setFemale(true);
      bank.addClip(tone);
    }

    addTrack(bank, new SingleGroupTrack(), 2, 0, 0, 62);
    for (int i = 0; i < WARNINGS.length; i++) {
      addTrack(bank, new SingleGroupTrack(), 4, WARNINGS[i], 0, 14, WARNING_NAMES[i]);
    }
    for (int code = 1; code <= 11; code++) {
      addTrack(bank, new SingleGroupTrack(), 5, code, 0, 15, 34 + code);
    }
    // Lasers: front (group 6) or rear (group 7) for every gun code; each repeat adds a tone.
    for (int code = 1; code <= 79; code++) {
      addTrack(bank, new SingleGroupTrack(), 6, code, 1, 1, 2, 60);
      addTrack(bank, new SingleGroupTrack(), 7, code, 1, 1, 3, 60);
    }
    // Radars: group is the alarm priority, id the band; each repeat adds a beep.
    for (int group : RADAR_GROUPS) {
      for (int i = 0; i < BANDS.length; i++) {
        addTrack(bank, new RepeatTrack(), group, BANDS[i], 1, 9, BAND_NAMES[i], 61);
      }
    }
    addTrack(bank, new SingleGroupTrack(), 101, 0, 0, 9, 12);
    addTrack(bank, new SingleGroupTrack(), 102, 0, 0, 23);
    addTrack(bank, new SingleGroupTrack(), 103, 0, 0, 25);
    addTrack(bank, new SingleGroupTrack(), 105, 0, 0, 18);
    addTrack(bank, new SingleGroupTrack(), 105, 1, 0, 19);
    addTrack(bank, new SingleGroupTrack(), 105, 2, 0, 24);
    addTrack(bank, new SingleGroupTrack(), 105, 10, 0, 20);
    addTrack(bank, new SingleGroupTrack(), 105, 11, 0, 21);
    addTrack(bank, new SingleGroupTrack(), 105, 12, 0, 22);
  }

  /**
   * loop is how many tail clips repeat on a replay; 0 plays the whole track again.
   */
  private static void addTrack(SoundBank bank, SoundTrack track, int group, int id, int loop, int... clips) {
    track.setGroupId(group);
    track.setPriority(id);
    track.setLoopOffset(loop);
    for (int clip : clips) {
      track.addItem(bank.findClipById(clip));
    }
    bank.addTrack(track);
  }
}
