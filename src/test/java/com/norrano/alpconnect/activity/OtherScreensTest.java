/*
 * Checks the onboarding flow and the system-info screen, each built on its own without the
 * service. Onboarding is walked through the pager's index, and each page's fragment is found
 * through the fragment manager. The system screen is fed one packet event, and its version fields
 * are read back.
 */
package com.norrano.alpconnect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.idle;
import static support.AppTestSupport.post;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.norrano.alpconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bluetooth.ui.LocationPermissionFragment;
import app.bluetooth.ui.OnboardingBluetoothFragment;
import app.storage.ConnectionStore;
import events.PacketEvent;

/** The onboarding and system-info screens. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends ScreenTest {

  @Test
  public void onboardingStoresTheAcceptedTermsAndWalksItsPages() {
    OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
    idle(0);
    ViewPager2 pager = activity.findViewById(R.id.onboardingScreenPager);

    activity.findViewById(R.id.buttonDecline).performClick();
    assertEquals(activity.getString(R.string.SAFETY_AGREEMENT_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertEquals(0, pager.getCurrentItem());

    activity.findViewById(R.id.buttonAccept).performClick();
    idle(0);
    assertEquals(1, pager.getCurrentItem());
    // A new ConnectionStore, loaded on its own, reports ready, so accepting the terms reached the
    // storage the store loads from.
    ConnectionStore stored = new ConnectionStore();
    stored.load();
    assertTrue(stored.isReady());

    // Denying on the location page still moves on to page 2. Denying on the Bluetooth page ends
    // onboarding by finishing the activity.
    page(activity, LocationPermissionFragment.class).findViewById(R.id.buttonDeny).performClick();
    idle(0);
    assertEquals(2, pager.getCurrentItem());
    page(activity, OnboardingBluetoothFragment.class).findViewById(R.id.buttonDeny).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void systemInfoShowsVersionsAndPollsTheDevice() {
    ActivityController<SystemActivity> controller = Robolectric.buildActivity(SystemActivity.class).setup();
    SystemActivity activity = controller.get();
    assertEquals("9.1A", text(activity, R.id.updatingTextAppVersion));
    assertEquals(activity.getString(R.string.NOT_AVAILABLE), text(activity, R.id.updatingTextDeviceSerial));
    assertEquals(activity.getString(R.string.waiting), text(activity, R.id.updatingTextVersionF));
    // Before any answer arrives the serial shows not-available and the F line waiting, while
    // opening the screen has already posted action 13 with param 0.
    assertTrue(posted(13, 0));

    // Worked example: body bytes 1, 2, 3, 4, 5 come out as "1.2.3" for F and "4.5" for H, the
    // first three and the last two joined by dots.
    post(new PacketEvent(new byte[] {0x10, 5, 0}, new byte[] {1, 2, 3, 4, 5}, null, 0, 0));
    assertEquals("1.2.3", text(activity, R.id.updatingTextVersionF));
    assertEquals("4.5", text(activity, R.id.updatingTextVersionH));

    activity.findViewById(R.id.buttonClose).performClick();
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy();
  }

  /**
   * Returns the root view of the first fragment of the given type. Failing with the type's name
   * turns a missing page into a clear test failure rather than a later null pointer.
   */
  private static View page(OnboardingActivity activity, Class<? extends Fragment> type) {
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(fragment)) return fragment.getView();
    }
    throw new AssertionError(type.getSimpleName() + " not shown");
  }

  private static String text(SystemActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
