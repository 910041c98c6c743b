/*
 * JUnit runs this class's @Before before a subclass's and its @After after, so each subclass setup
 * sees reset AppState and ConnectionStore singletons. Every command posted from then on is
 * recorded.
 */
package com.norrano.alpconnect.activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import app.storage.ConnectionStore;
import de.greenrobot.event.EventBus;
import events.Command;
import state.AppState;
import support.AppTestSupport;

/** Fresh app state for each screen test, and a record of the commands the screens post. */
public abstract class ScreenTest {
  protected final List<Command> commands = new ArrayList<>();

  @Before
  public void resetState() throws Exception {
    AppTestSupport.reset(AppState.class, ConnectionStore.class);
    ConnectionStore.getInstance().load();
    // EventBus 2 finds the public onEvent method by its name, so every Command posted while
    // registered lands in commands.
    EventBus.getDefault().register(this);
  }

  @After
  public void stopRecording() {
    EventBus.getDefault().unregister(this);
  }

  public void onEvent(Command command) {
    commands.add(command);
  }

  /**
   * Returns true when any recorded command matches both action and param; order and repeats are
   * ignored.
   */
  protected boolean posted(int action, int param) {
    for (Command command : commands) {
      if (command.getAction() == action && command.getParam() == param) return true;
    }
    return false;
  }
}
