/*
 * Checks which clip files BleService plays for alarms, using a SoundPool shadow that records loads
 * from asset file descriptors. Each pool that loads joins a shared set, and plays() finds an
 * asset's key from its offset in the APK and sums that key's playbacks over the set. Each test
 * picks a voice through settings events, clears the set, sends a packet or calls the player, idles
 * the main looper and counts plays per file. The expected clips follow the tracks that
 * voice.SoundSession builds.
 */
package audio.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.service.BleService;

import device.ConnectionMonitor;
import events.SegmentSelectedEvent;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmSoundTest.ShadowAssetSoundPool.class)
public class AlarmSoundTest {

  /**
   * Robolectric's SoundPool shadow, also loading from an asset's file descriptor: the load is kept
   * under the asset's offset in the APK and reported complete later, as the real pool does.
   */
  @Implements(SoundPool.class)
  public static class ShadowAssetSoundPool extends ShadowSoundPool {
    /**
     * Static and shared by every pool, so setUp clears it to keep counts from carrying over
     * between tests.
     */
    static final Set<ShadowAssetSoundPool> pools = new LinkedHashSet<>();
    private boolean released;

    @Implementation
    protected int load(FileDescriptor fd, long offset, long length, int priority) {
      pools.add(this);
      // Assets in the APK are told apart by their start offset, so "@" plus the offset serves as
      // the path under which the parent shadow records loads and plays.
      String key = "@" + offset;
      int id = load(key, priority);
      // Completion is posted rather than reported at once, so a sound is ready only after the main
      // looper runs, and a pool released in the meantime never reports it.
      new Handler(Looper.getMainLooper()).post(() -> {
        if (!released) {
          notifyPathLoaded(key, true);
        }
      });
      return id;
    }

    @Implementation
    protected void release() {
      released = true;
    }
  }

  @Before
  public void setUp() {
    ShadowAssetSoundPool.pools.clear();
  }

  private static int plays(String path) throws IOException {
    // Left open: closing a descriptor under Robolectric needs java.io opened to it.
    String key = "@" + RuntimeEnvironment.getApplication().getAssets().openFd(path).getStartOffset();
    // Adds up the playbacks of every pool in the set, so plays on any of them count.
    int count = 0;
    for (ShadowAssetSoundPool pool : ShadowAssetSoundPool.pools) {
      count += pool.getPathPlaybacks(key).size();
    }
    return count;
  }

  private static void idle() {
    // Runs the main-looper tasks that fall due within the next two seconds of clock time,
    // including delayed ones.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /** Chooses a voice on the settings page, then forgets the preview it plays. */
  private static void chooseVoice(BleService service, int gender, int pack) {
    service.onEventMainThread(new SegmentSelectedEvent(R.id.voiceAlertsSegmentedView, gender));
    service.onEventMainThread(new SegmentSelectedEvent(R.id.voicePackSegmentedView, pack));
    idle();
    // Pools that loaded before this point drop out of the count, so plays from the preview are not
    // counted.
    ShadowAssetSoundPool.pools.clear();
  }

  @Test
  public void laserAlarmPlaysTheChosenVoicePack() throws IOException {
    BleService service = Robolectric.buildService(BleService.class).create().get();
    chooseVoice(service, 0, 0);

    // Front laser, gun code 5.
    service.dispatchPacket(new byte[]{(byte) 0x90, 0x06, 5});
    idle();
    // In SoundSession the front laser track (group 6) is clips 1 and 2 followed by tone 60, so
    // each plays once.
    assertEquals(1, plays("audio/FemaleComplex/s1.mp3"));
    assertEquals(1, plays("audio/FemaleComplex/s2.mp3"));
    assertEquals(1, plays("audio/Common/s60.mp3"));

    chooseVoice(service, 1, 1);
    service.dispatchPacket(new byte[]{(byte) 0x90, 0x07, 6});
    idle();
    assertEquals(1, plays("audio/MaleSimplex/s1.mp3"));
    assertEquals(1, plays("audio/MaleSimplex/s3.mp3"));
    // After the switch to the male simplex voice, the female complex set's clip 1 is not played.
    assertEquals(0, plays("audio/FemaleComplex/s1.mp3"));
  }

  @Test
  public void radarRepeatAddsOnlyABeep() throws IOException {
    BleService service = Robolectric.buildService(BleService.class).create().get();
    chooseVoice(service, 0, 0);
    AudioFocusController player = new AudioFocusController(service);
    // The player receives the current connection state before it is asked to play.
    player.onStateChange(ConnectionMonitor.getInstance().getState());

    // X band at priority 10: words and a beep, then only a beep for the same key.
    player.playSecondary(10, 1, 1370);
    idle();
    // The same group and id again: the radar track (clips 9, 11 and 61) has loop offset 1, so the
    // replay repeats only its last clip, giving s9 and s11 once and s61 twice.
    player.playSecondary(10, 1, 1050);
    idle();
    assertEquals(1, plays("audio/FemaleComplex/s9.mp3"));
    assertEquals(1, plays("audio/FemaleComplex/s11.mp3"));
    assertEquals(2, plays("audio/Common/s61.mp3"));
  }
}
