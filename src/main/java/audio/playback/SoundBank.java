/*
 * Holds the tracks and clips of the current voice set in two lists, which callers fill and clear
 * before each rebuild. findTrack returns the first track whose group id and priority both match,
 * and findClipById the first clip with that index, each null when none matches. assignPaths sets
 * every clip's asset path from its index and uses the second folder for clips marked female.
 */
package audio.playback;

import java.util.ArrayList;
import java.util.Locale;

public class SoundBank {
  private ArrayList<SoundTrack> tracks;
  private ArrayList<SoundItem> clips;

  public SoundBank() {
    tracks = new ArrayList<>();
    clips = new ArrayList<>();
  }

  public void addClip(SoundItem clip) {
    // Null clips are dropped, so lookups never meet one.
    if(clip == null) {
      return;
    }
    clips.add(clip);
  }

  public void addTrack(SoundTrack track) {
    tracks.add(track);
  }

  public void clearClips() {
    clips.clear();
  }

  public void clearTracks() {
    tracks.clear();
  }

  public SoundItem findClipById(int soundId) {
    for (SoundItem clip : clips) {
      if (soundId == clip.getIndex()) {
        return clip;
      }
    }
    return null;
  }

  public SoundTrack findTrack(int groupId, int priority) {
    for (SoundTrack track : tracks) {
      if (groupId == track.getGroupId() && priority == track.getPriority()) {
        return track;
      }
    }
    return null;
  }

  public void assignPaths(String defaultPath, String femalePath)
  {
    for (SoundItem clip : clips) {
      String path;
      if(clip.isFemale()) {
        // Locale.ROOT keeps the digits ASCII; for example, index 12 with folder audio/Common gives
        // audio/Common/s12.mp3.
        path = String.format(Locale.ROOT,"%s/s%d.%s", femalePath, clip.getIndex(), "mp3");
      }
      else
      {
        path = String.format(Locale.ROOT,"%s/s%d.%s", defaultPath, clip.getIndex(), "mp3");
      }
      clip.setAssetPath(path);
    }
  }
}
