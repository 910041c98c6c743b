/*
 * Plays voice-alert sounds and manages the audio focus they need. It keeps a SoundBank of tracks
 * built from the device's voice settings. Tracks are started in a primary, secondary or pending
 * overlay slot. onStateChange compares each DeviceState with the last one. A new audio output
 * makes it re-post the output stream on the event bus, and new voice alerts or a new voice pack
 * make it rebuild the bank. Tracks call requestFocus before playing and scheduleReset after. The
 * reset runs two seconds later on the shared app handler, so clips played close together keep one
 * focus grant.
 */
package audio.playback;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import state.AppState;
import device.DeviceState;
import de.greenrobot.event.EventBus;
import logging.AppLogger;
import events.StreamEvent;

public class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {
  /**
   * True only after requestAudioFocus returned AUDIOFOCUS_REQUEST_GRANTED; abandonFocus clears it.
   */
  private boolean hasFocus;
  /**
   * Stops scheduleReset from posting again while a reset is pending; cleared when the reset runs
   * or requestFocus cancels it.
   */
  private boolean resetScheduled;
  private boolean ducked;
  /**
   * AudioManager stream constant set by applyStream; tracks read it through getStream when they
   * build their SoundPool.
   */
  private int focusStream;
  /**
   * Group and item the primary or secondary slot last started, -1 when none. Both slots share
   * these fields, so starting one changes the repeat check of the other.
   */
  private int currentGroup;
  private int currentItem;
  private SoundBank soundBank;
  private SoundTrack primaryTrack;
  private SoundTrack secondaryTrack;
  /**
   * Overlay slot; starting it never changes currentGroup or currentItem.
   */
  private SoundTrack pendingTrack;
  private AudioManager audioManager;
  private Handler handler;
  private Runnable resetRunnable;
  /**
   * Null until the first onStateChange. requestFocus reads its audio mix, so a state must arrive
   * before any track asks for focus.
   */
  private DeviceState lastState;

  public AudioFocusController(Context context) {
    soundBank = new SoundBank();
    audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    // Shared app handler; the delayed reset and scheduled overlays run on it.
    handler = AppState.getInstance().getHandler();
    resetRunnable = new Runnable() {
      @Override
      public void run() {
        abandonFocus();
        resetScheduled = false;
      }
    };
    hasFocus = false;
    resetScheduled = false;
    ducked = false;
  }

  /**
   * Does nothing when focus is not held, so repeated calls are harmless.
   */
  private void abandonFocus() {
    if(!hasFocus) {
      return;
    }
    audioManager.abandonAudioFocus(this);
    hasFocus = false;
  }

  /**
   * Rebuilds the sound bank for the voice settings, releasing the tracks of the old set.
   */
  private synchronized void resetForState(DeviceState state) {
    // Stops playing tracks before they are released.
    stopAll();
    if (primaryTrack != null) {
      primaryTrack.release();
    }
    if (secondaryTrack != null) {
      secondaryTrack.release();
    }
    primaryTrack = null;
    secondaryTrack = null;
    // Clearing these makes the next playPrimary or playSecondary fetch a track from the rebuilt
    // bank instead of replaying a released one.
    currentGroup = -1;
    currentItem = -1;
    // Voice alerts are passed as the profile and the voice pack as the complexity.
    ToneSelector.playTone(soundBank, state.getVoiceAlerts(), state.getVoicePack());
  }

  public synchronized void applyStream(DeviceState state) {
    // Output value 1 selects the music stream and any other value the alarm stream.
    focusStream = (state.getAudioOutput() == 1 ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM);
    EventBus.getDefault().post(new StreamEvent(focusStream));
  }

  public void scheduleReset() {
    if (resetScheduled) {
      return;
    }
    resetScheduled = true;
    // Removing any earlier copy first leaves exactly one reset pending.
    handler.removeCallbacks(resetRunnable);
    handler.postDelayed(resetRunnable, 2000L);
  }

  public SoundBank getSoundBank() {
    return soundBank;
  }

  public boolean isDucked() {
    return ducked;
  }

  public int getStream() {
    return focusStream;
  }

  /**
   * Only groups 4, 6, 7 and 10 are checked: true if the primary or secondary track is playing. Any
   * other group gives false.
   */
  public boolean isPlayingTrack() {
    switch (currentGroup) {
      case 4:
      case 6:
      case 7:
      case 10:
        if(primaryTrack != null && primaryTrack.isPlaying()) {
          return primaryTrack.isPlaying();
        }
        if((secondaryTrack != null) && secondaryTrack.isPlaying()) {
          if(secondaryTrack.isPlaying()){
            return true;
          }
        }
        return false;
    }
    return false;

  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Only logs the change; losing focus does not stop playback here.
    AppLogger.log("onAudioFocusChange", Integer.toString(focusChange));
  }

  public void onStateChange(DeviceState state) {
    // With no previous state, both the stream and the bank are set up at once. After that only
    // changed fields act. For example, output going from 1 to 2 switches to the alarm stream and
    // leaves the bank alone if the voice fields are equal.
    DeviceState prev = lastState;
    if(prev != null) {
      if (prev.getAudioOutput() != state.getAudioOutput()) {
        applyStream(state);
      }
      if ((lastState.getVoiceAlerts() != state.getVoiceAlerts()) || (lastState.getVoicePack() != state.getVoicePack())) {
        resetForState(state);
      }

    }
    else {
      applyStream(state);
      resetForState(state);
    }
    lastState = state;
  }

  /**
   * Rebuilds and re-applies the stream whatever changed, without updating lastState.
   */
  public void onStateReset(DeviceState state) {
    resetForState(state);
    applyStream(state);
  }

  public void startPrimaryOverlay(int soundGroup, int soundId) {
    // Stops and unloads the previous overlay before looking up the next; if the lookup fails,
    // pendingTrack stays null.
    if (pendingTrack != null) {
      if (pendingTrack.isPlaying()) {
        pendingTrack.stop();
      }
      pendingTrack.unloadAll();
    }

    pendingTrack = soundBank.findTrack(soundGroup, soundId);
    if(pendingTrack == null) {
      return;
    }

    pendingTrack.start(this);
  }

  public void setOverlayTrack(SoundTrack track) {
    if (pendingTrack != null) {
      pendingTrack.stop();
      pendingTrack.release();
    }
    if(track == null) {
      return;
    }

    // Clearing the group makes the next playPrimary or playSecondary load a fresh track rather
    // than replay.
    currentGroup = -1;
    currentItem = -1;
    pendingTrack = track;
    pendingTrack.start(this);
  }

  public void scheduleOverlay(final int soundGroup, final int soundId, long delayMillis) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        startPrimaryOverlay(soundGroup, soundId);
      }
    };
    // The posted runnable is not kept, and the overlay starts on the handler thread after
    // delayMillis.
    handler.postDelayed(runnable, delayMillis);
  }

  public void playPrimary(int soundGroup, int soundId) {
    // The same group and item replays the loaded track without reloading. For example, the first
    // playPrimary(4, 2) loads and starts it, and a second call only calls replay.
    if (currentGroup == soundGroup && currentItem == soundId) {
      if(primaryTrack != null) {
        primaryTrack.replay();
      }
    } else {
      if (primaryTrack != null) {
        primaryTrack.stop();
        primaryTrack.release();
      }
      // The group and item are recorded only after a matching track is found.
      SoundTrack track = soundBank.findTrack(soundGroup, soundId);
      if(track == null) {
        return;
      }
      currentGroup = soundGroup;
      currentItem = soundId;
      primaryTrack = track;
      primaryTrack.start(this);
    }
  }

  public void playSecondary(int soundGroup, int soundId, int option) {
    // A repeat only passes the new option to the running track. A new track gets the option before
    // start loads it.
    if (currentGroup == soundGroup && currentItem == soundId) {
      if(secondaryTrack != null) {
        secondaryTrack.onGroupSelected(option);
      }
    } else {
      if (secondaryTrack != null) {
        secondaryTrack.stop();
        secondaryTrack.release();
      }

      SoundTrack track = soundBank.findTrack(soundGroup, soundId);
      if(track == null) {
        return;
      }

      track.onGroupSelected(option);
      currentGroup = soundGroup;
      currentItem = soundId;
      secondaryTrack = track;
      secondaryTrack.start(this);
    }
  }

  public PlaybackStatus requestFocus() {
    // Cancelling the pending reset keeps the focus already held for the next clip.
    handler.removeCallbacks(resetRunnable);
    resetScheduled = false;

    PlaybackStatus status = new PlaybackStatus();
    // Already holding focus reports played with state 1, the granted code. Audio mix 0 makes a
    // transient may-duck request and records its result. Any other mix leaves played false and
    // state -1, and tracks then play without focus.
    if (hasFocus) {
      status.markPlayed();
    } else if (lastState.getAudioMix() == 0) {
      int focus = audioManager.requestAudioFocus(this, focusStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
      status.setState(focus);
      status.setPlayed(true);
      hasFocus = (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }
    return status;
  }

  public void resetGroups() {
    currentGroup = -1;
    currentItem = -1;
  }

  public void setDucked(boolean value) {
    ducked = value;
  }

  /**
   * Stops playing tracks but keeps them loaded and leaves the overlay alone.
   */
  public void stopAll() {
    if (primaryTrack != null && primaryTrack.isPlaying()) {
      primaryTrack.stop();
    }
    if (secondaryTrack != null && secondaryTrack.isPlaying()) {
      secondaryTrack.stop();
    }
  }

  /**
   * Marks each track stopping after its current clip.
   */
  public void stopAfterCurrentClip() {
    if (primaryTrack != null) {
      primaryTrack.stopAfterCurrentClip();
    }
    if (secondaryTrack != null) {
      secondaryTrack.stopAfterCurrentClip();
    }
  }
}
