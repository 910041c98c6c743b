/*
 * Checks that a Command posted to the default EventBus from a background thread reaches a
 * registered subscriber's onEventMainThread on the main looper thread, and does not reach a
 * subscriber that unregistered before the post.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandBusTest {

  public static class Receiver {
    Command command;
    Thread thread;

    public void onEventMainThread(Command command) {
      this.command = command;
      thread = Thread.currentThread();
    }
  }

  @Test
  public void commandReachesRegisteredSubscriberOnMainThread() throws Exception {
    EventBus bus = EventBus.getDefault();
    Receiver registered = new Receiver();
    Receiver unregistered = new Receiver();
    bus.register(registered);
    bus.register(unregistered);
    // This receiver is registered and then unregistered, so its null command at the end shows that
    // unregister stops delivery.
    bus.unregister(unregistered);

    Thread poster = new Thread(() -> bus.post(new Command(4, 1, 2)));
    poster.start();
    poster.join();
    // The join ensures the post is queued before idling, and idle() then runs the main-thread
    // delivery on the test thread.
    shadowOf(Looper.getMainLooper()).idle();
    // This unregisters before asserting so the shared default bus keeps no subscriber from this
    // test.
    bus.unregister(registered);

    assertEquals(4, registered.command.getAction());
    assertEquals(2, registered.command.getExtra());
    assertSame(Looper.getMainLooper().getThread(), registered.thread);
    assertNull(unregistered.command);
  }
}
