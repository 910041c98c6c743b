/*
 * Checks AlertCatalog text lookups and BleService alarm notifications under Robolectric. Codes
 * that have no text give an empty string, and a known alarm code gives its resource string. The
 * notification test sends the same command twice, with 1 and then 0 as its third argument, each
 * followed by an alarm packet, and expects a notification only after the second.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.service.BleService;

import events.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

  @Test
  public void unknownCodesGiveEmptyText() {
    Application context = RuntimeEnvironment.getApplication();
    AlertCatalog catalog = new AlertCatalog(context);
    // A known code is checked alongside the unknown ones, so a catalog that returned empty text
    // for every code would fail.
    assertEquals(context.getString(R.string.ALRM_DRAGON_EYE_2), catalog.alarmText(42));
    assertEquals("", catalog.alarmText(80));
    assertEquals("", catalog.radarBandText(3));
    assertEquals("", catalog.warningText(4));
    assertEquals("", catalog.errorText(12));
  }

  @Test
  public void alarmIsNotifiedOnlyWhileTheAppIsNotInFront() {
    BleService service = Robolectric.buildService(BleService.class).create().get();
    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    service.onEventMainThread(new Command(12, -1, 1));
    service.dispatchPacket(new byte[]{(byte) 0x90, 0x06, 5});
    assertEquals(0, shadowOf(manager).size());

    service.onEventMainThread(new Command(12, -1, 0));
    service.dispatchPacket(new byte[]{(byte) 0x90, 0x06, 6});
    // The first packet must not have left a notification, so exactly one is present after the
    // second packet.
    assertEquals(1, shadowOf(manager).size());
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals(service.getString(R.string.NOTIFICATION_ALARM_LASER), notification.extras.getString(Notification.EXTRA_TEXT));
    // The notification's channel must already be registered with the manager.
    assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
  }
}
