/*
 * Checks that a Flic button can be grabbed through MainActivity and that its clicks reach the app
 * as commands. A grab goes from FlicManager to the grab activity, whose result is fed back into
 * MainActivity; presses sent by FlicService then arrive as broadcasts. Only action-34 commands are
 * kept, so other bus traffic cannot disturb the counts.
 */
package com.norrano.alpconnect.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norrano.alpconnect.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import events.Command;
import flic.FlicManager;
import io.flic.app.FlicService;
import io.flic.app.GrabButtonActivity;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class FlicButtonTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Command> flicCommands = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // The manager is a process-wide singleton; each test binds it to its own Flic app stand-in.
    AppTestSupport.reset(FlicManager.class);
    FlicService.install(app);
    EventBus.getDefault().register(this);
  }

  @After
  public void tearDown() {
    EventBus.getDefault().unregister(this);
  }

  public void onEvent(Command command) {
    if (command.getAction() == 34) {
      flicCommands.add(command);
    }
  }

  // Settings' "Flic" grab, answered by the Flic app and completed by MainActivity's activity result.
  private String grabButton() {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // initiateGrabButton runs inside the callback given to getInstance. The looper is run
    // afterwards so any work it posted has finished before the started request is read.
    FlicManager.getInstance(activity, manager -> manager.initiateGrabButton(activity));
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // The grab activity is only created, not resumed. Its result code and intent go back to
    // MainActivity as the answer to the original request, and the looper run lets MainActivity
    // finish handling it.
    GrabButtonActivity flicApp = Robolectric.buildActivity(GrabButtonActivity.class, request.intent).create().get();
    Intent result = shadowOf(flicApp).getResultIntent();
    shadowOf(activity).receiveResult(request.intent, shadowOf(flicApp).getResultCode(), result);
    shadowOf(Looper.getMainLooper()).idle();
    return result.getStringExtra("buttonId");
  }

  @Test
  public void grabbedButtonIsRegisteredForClicks() {
    String buttonId = grabButton();
    // The toast confirms the grab with the returned id, and a press on that id goes out as a
    // broadcast carrying it.
    assertEquals("Grabbed Flic button: " + buttonId, ShadowToast.getTextOfLatestToast());
    FlicService.press(app, buttonId, "SINGLE_CLICK");
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> buttonId.equals(sent.getStringExtra("buttonId"))));
  }

  @Test
  public void singleClickPostsCommand34With1() {
    FlicService.press(app, grabButton(), "SINGLE_CLICK");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, flicCommands.size());
    assertEquals(1, flicCommands.get(0).getParam());
  }

  @Test
  public void broadcastWithoutClickPostsNothing() {
    // This broadcast carries the grabbed id but no click type, and it must post no command.
    app.sendBroadcast(new Intent("io.flic.FLICLIB_EVENT").putExtra("buttonId", grabButton()));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(flicCommands.isEmpty());
  }
}
