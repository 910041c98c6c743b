/*
 * Opens MainActivity with no service or device behind it. It checks first-run navigation, dialogs
 * raised by posted device commands, and the back-button setting. JUnit runs a superclass's @Before
 * before a subclass's, so ScreenTest's reset comes first and each test opens on freshly loaded
 * stored state. Commands go in through AppTestSupport.post and come back out through posted().
 */
package com.norrano.alpconnect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.idle;
import static support.AppTestSupport.post;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norrano.alpconnect.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import device.ConnectionMonitor;
import events.DeviceCommand;
import events.SegmentSelectedEvent;
import state.AppState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void open() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle(0);
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
  }

  @Test
  public void opensOnboardingOverItsFourPagesAndSwipes() {
    // On this fresh state the first activity started is onboarding, yet the main screen is still
    // built with its scan button and speed title.
    assertEquals(OnboardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertEquals(activity.getString(R.string.BUTTON_NAME_SCAN), text(R.id.buttonScan));
    TextView speedTitle = activity.findViewById(R.id.speedMetricSegmentedView).findViewById(R.id.mainTextView);
    assertEquals(activity.getString(R.string.SPEED_METRIC), speedTitle.getText().toString());

    ViewPager pager = activity.findViewById(R.id.mainScreenPager);
    assertEquals(4, pager.getAdapter().getCount());
    // Moving the pager to index 3, the last of its four pages, is mirrored into AppState's page.
    pager.setCurrentItem(3);
    assertEquals(3, AppState.getInstance().getPage());
  }

  @Test
  public void connectingDialogCancelsAndAnOldInfoDialogStaysClosed() {
    // Command 12 with param 1 raises an alert that is closed here by its positive button. The
    // following command 1 must not show that alert again, and opens the connecting dialog instead.
    post(new DeviceCommand(12, 1));
    AlertDialog upToDate = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(upToDate.isShowing());
    upToDate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    post(new DeviceCommand(1, 1));
    assertFalse(upToDate.isShowing());
    Dialog connecting = ShadowDialog.getLatestDialog();
    assertTrue(connecting.isShowing());
    assertTrue(shadowOf(connecting.getWindow().getDecorView()).innerText().contains(activity.getString(R.string.long_connect_info)));

    ArrayList<View> cancel = new ArrayList<>();
    // The cancel button is found by its text in the dialog's window. Tapping it posts action 6
    // with param 0 and dismisses the dialog.
    connecting.getWindow().getDecorView().findViewsWithText(cancel, activity.getString(R.string.BUTTON_NAME_CANCEL), View.FIND_VIEWS_WITH_TEXT);
    cancel.get(0).performClick();
    assertTrue(posted(6, 0));
    assertFalse(connecting.isShowing());
  }

  @Test
  public void backButtonSetToDisconnectAsksFirst() {
    // With option 1 chosen for the back button, back asks first. The activity keeps running until
    // the positive button is tapped, which posts action 6 with param 1, the same action the
    // connecting dialog's cancel posts with 0.
    ConnectionMonitor.getInstance().getStateFor(new SegmentSelectedEvent(R.id.backButtonFunctionalitySegmentedView, 1));
    activity.onBackPressed();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.exit_text_disconnect), shadowOf(confirm).getMessage().toString());
    assertFalse(activity.isFinishing());

    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    assertTrue(posted(6, 1));
    assertTrue(activity.isFinishing());
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
