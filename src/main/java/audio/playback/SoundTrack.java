/*
 * Plays an ordered list of clips through its own SoundPool, one after another. A handler callback
 * times each step to the clip's duration plus 50 ms and an optional pause. start builds the pool
 * for the owner's stream, loads each distinct clip and reads its duration. When the load of sample
 * id 1 completes, replay asks the owner for focus and begins at clip 0. After the last clip,
 * advance either stops and lets focus go or, with a positive loopOffset, waits at the loop point
 * until replay resumes there.
 */
package audio.playback;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

import com.norrano.alpconnect.application.MyApplication;

import state.AppState;

import java.util.ArrayList;

public abstract class SoundTrack implements SoundPool.OnLoadCompleteListener  {
  protected int groupId;
  protected int priority;
  protected int loopOffset;
  protected ArrayList<SoundItem> items;
  /**
   * Position in items of the clip being played or next to play.
   */
  protected int index;
  /**
   * Mirrors items.size(), kept in step by addItem.
   */
  protected int count;
  protected boolean started;
  protected boolean restarting;
  protected boolean stopping;
  /**
   * True while the track waits at its loop point after the last clip.
   */
  protected boolean waitingLoop;
  /**
   * Set when replay arrives during a clip; advance then plays the loop section at once instead of
   * waiting.
   */
  protected boolean repeatPending;
  protected boolean playing;
  protected boolean loaded;
  protected SoundPool pool;
  protected int streamId;
  protected AudioFocusController owner;
  protected Handler handler;
  protected Runnable tickRunnable;
  /**
   * Focus result from the last replay; releaseOwner schedules the owner's reset only when it
   * reports played.
   */
  protected PlaybackStatus focusRequest;

  public abstract void onGroupSelected(int option);

  public SoundTrack() {
    groupId = -2;
    priority = -3;
    // With the default -4, reaching the end makes index count + 4, and since the offset is not
    // positive the track stops.
    loopOffset = -4;
    items = new ArrayList<>();
    index = 0;
    count = 0;
    started = false;
    restarting = false;
    stopping = false;
    waitingLoop = false;
    repeatPending = false;
    playing = false;
    loaded = false;
    pool = null;
    handler = AppState.getInstance().getHandler();
    tickRunnable = new Runnable() {
      @Override
      public void run() {
        advance();
      }
    };
    owner = null;
    focusRequest = null;
  }

  public void addItem(SoundItem item) {
    items.add(item);
    // count must follow items, since advance and replay use it for the end and loop positions.
    count = items.size();
  }

  protected void playCurrent() {
    // Without a loaded pool nothing plays and no tick is scheduled.
    if(pool == null) {
      return;
    }

    playing = true;
    SoundItem item = items.get(index);
    int loadedId = item.getLoadedId();
    // Full volume on both channels, priority 0, no loop, normal rate.
    streamId = pool.play(loadedId, 1.0f, 1.0f, 0, 0, 1.0f);
    // For example, a 1200 ms clip with no extra pause calls advance 1250 ms later.
    handler.postDelayed(tickRunnable, 50L + item.getDurationMs() + pauseAfter());
  }

  // Extra pause after the clip that is playing now.
  protected long pauseAfter() {
    return 0;
  }

  protected void releaseOwner() {
    if (focusRequest != null && focusRequest.isPlayed()) {
      if (owner != null) {
        owner.scheduleReset();
      }
      focusRequest = null;
    }
  }

  public int getPriority() {
    return priority;
  }

  public int getGroupId() {
    return groupId;
  }

  public boolean isPlaying() {
    return playing;
  }

  public void advance() {
    playing = false;
    // A track told to stop after its clip while resuming a loop stops here instead of going on.
    if (stopping && restarting) {
      stopPlayback();
      return;
    }
    index++;
    // For example, with count 5 and loopOffset 2, finishing clip 4 sets index to 3 and waits
    // there. A pending repeat plays clip 3 at once, and otherwise focus is let go.
    if (index >= count) {
      index = count - loopOffset;
      if (loopOffset > 0) {
        waitingLoop = true;
        if (repeatPending) {
          playCurrent();
          repeatPending = false;
        } else {
          releaseOwner();
        }
        return;
      }
      stopPlayback();
      return;
    }
    playCurrent();
  }

  public void replay() {
    int focusStatus = 1;
    if (owner != null) {
      // A request that was made but not granted cancels playback; a status with played false still
      // lets it go on.
      focusRequest = owner.requestFocus();
      focusStatus = focusRequest.getState();
      if (focusRequest.isPlayed() && focusStatus != 1) {
        return;
      }
    }

    // Until the first load completes there is nothing to play; onLoadComplete calls replay again
    // then.
    if (!loaded) {
      return;
    }

    if (started) {
      // A running track only records the repeat, a waiting track resumes at its loop point, and a
      // stopped track starts again from clip 0.
      if (playing) {
        repeatPending = true;
      } else if (waitingLoop) {
        waitingLoop = false;
        index = count - loopOffset;
        restarting = true;
        playCurrent();
      }
    } else {
      started = true;
      index = 0;
      restarting = false;
      stopping = false;
      playCurrent();
    }
  }

  public void start(AudioFocusController audioFocusController) {
    Context applicationContext = MyApplication.getInstance().getApplicationContext();
    AssetManager assetManager = applicationContext.getAssets();
    // Releasing first unloads any earlier pool and clears the old owner before the new one is set.
    release();
    owner = audioFocusController;
    if (Build.VERSION.SDK_INT >= 21) {
      SoundPool.Builder builderPool = new SoundPool.Builder();
      builderPool.setMaxStreams(10);
      AudioAttributes.Builder builderAttributes = new AudioAttributes.Builder();
      // A ducked owner gets media usage with music content; otherwise the usage follows the
      // owner's stream and the content is sonification.
      if (owner.isDucked()) {
        builderAttributes.setUsage(AudioAttributes.USAGE_MEDIA);
        builderAttributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
      } else {
        int streamType = audioFocusController.getStream();
        if (streamType == AudioManager.STREAM_MUSIC) {
          builderAttributes.setUsage(AudioAttributes.USAGE_MEDIA);
        } else {
          builderAttributes.setUsage(AudioAttributes.USAGE_ALARM);
        }
        builderAttributes.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
      }
      builderPool.setAudioAttributes(builderAttributes.build());
      pool = builderPool.build();
    } else {
      // Before API 21, SoundPool takes the stream type directly.
      pool = new SoundPool(10, audioFocusController.getStream(), 0);
    }
    pool.setOnLoadCompleteListener(this);
    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
    ArrayList<SoundItem> seen = new ArrayList<>(items.size());

    loaded = false;
    for (SoundItem item : items) {
      try {
        // SoundItem shows no equals override, so only the same object placed twice is skipped and
        // loads once.
        if (seen.contains(item)) {
          continue;
        }
        seen.add(item);
        AssetFileDescriptor afd = assetManager.openFd(item.getAssetPath());
        try {
          // The returned sample id is stored on the item, and playCurrent plays it later.
          item.setLoadedId(pool.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1));
          metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
          // The descriptor is closed after both the pool load and the metadata read have used it.
          afd.close();
        }
        item.setDurationMs(Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    try {
      metaRetriever.release();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Forgets the owner and focus result, so a released track no longer schedules the owner's reset.
   */
  public void release() {
    unloadAll();
    owner = null;
    focusRequest = null;
  }

  public void stopPlayback() {
    // Removing the pending tick keeps a stopped track from advancing later.
    handler.removeCallbacks(tickRunnable);
    index = 0;
    started = false;
    restarting = false;
    stopping = false;
    playing = false;
    releaseOwner();
  }

  public void setPriority(int value) {
    priority = value;
  }

  public void setLoopOffset(int value) {
    loopOffset = value;
  }

  public void setGroupId(int value) {
    // -1 leaves the current group id in place.
    if (value == -1) {
      return;
    }
    groupId = value;
  }

  public void stop() {
    // Only a playing stream is stopped in the pool; the flags and focus are reset either way.
    if (playing) {
      if(pool != null) {
        pool.stop(streamId);
      }
    }
    restarting = false;
    waitingLoop = false;
    stopPlayback();
  }

  @Override
  public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
    // Any completed load marks the track loaded, whatever the status. Only sample id 1 starts
    // playback, and only when nothing is playing.
    loaded = true;
    if (playing) {
      return;
    }
    if (sampleId == 1) {
      replay();
    }
  }

  public void stopAfterCurrentClip() {
    // started is cleared so the next replay starts from clip 0. A track resuming a loop stops at
    // once, and otherwise the current clip plays out.
    waitingLoop = false;
    if (stopping) {
      return;
    }
    stopping = true;
    started = false;
    if (restarting || index > count) {
      stop();
    }
  }

  public void unloadAll() {
    // Unloads every sample and frees the pool; with pool null, playCurrent does nothing.
    if(pool == null) {
      return;
    }
    for (SoundItem item : items) {
      pool.unload(item.getLoadedId());
    }
    pool.release();
    pool = null;
  }
}
