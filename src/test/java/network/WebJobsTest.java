/*
 * Drives the settings buttons of MainActivity with a RadarDevice connected through BleService and
 * a test WebServer whose files the tests read and edit, then checks device storage, server files,
 * app files or the dialog shown. setUp resets singletons, starts the server, connects with PIN
 * 1234 and leaves MainActivity on pager page 3 with no recorded activity starts. Each test clicks
 * a button, then polls through await, which advances the main looper in 5 ms steps and sleeps
 * briefly so request threads can finish. awaitDialog matches the latest alert dialog by its
 * message string, so outcomes are told apart by string resources.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.enterPin;
import static support.AppTestSupport.findDevice;
import static support.AppTestSupport.idle;
import static support.AppTestSupport.post;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.MainActivity;
import com.norrano.alpconnect.activity.SystemActivity;
import com.norrano.alpconnect.service.BleService;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.storage.ConnectionStore;
import firmware.FirmwareUpdater;
import points.RadarPoint;
import state.AppState;
import stubs.device.DeviceStorage;
import stubs.device.RadarDevice;
import stubs.server.WebServer;
import support.AppTestSupport;

/** Firmware update, statistics upload and database backup/restore, from the settings page to the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
  private Application app;
  private WebServer server;
  private RadarDevice device;
  private ServiceController<BleService> service;
  private ActivityController<MainActivity> activity;

  @Before
  public void setUp() throws Exception {
    // Clearing the cached instances keeps state from a previous test's connection or update from
    // carrying over, because getInstance() then builds fresh ones.
    AppTestSupport.reset(AppState.class, ConnectionStore.class, FirmwareUpdater.class);
    server = WebServer.start();
    app = AppTestSupport.grantBluetooth();
    device = new RadarDevice("00:11:22:33:44:55", "1234567", 1234);
    service = findDevice(device);
    enterPin("1234");
    // This gives the device a second of looper time to answer the PIN before the activity is
    // built.
    idle(1000);
    // The pager is then moved to page 3, and idle(0) runs what the switch posted before any test
    // clicks.
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    ((ViewPager) activity.get().findViewById(R.id.mainScreenPager)).setCurrentItem(3);
    idle(0);
    // Each call removes one recorded start, so after this loop a test's getNextStartedActivity
    // returns only what its own clicks started.
    while (shadowOf(app).getNextStartedActivity() != null) {
      // the onboarding screen
    }
  }

  @After
  public void tearDown() {
    // This destroys the activity and service built in setUp so the next test starts from new ones.
    activity.pause().stop().destroy();
    service.destroy();
  }

  @Test
  public void upToDateDeviceGetsUpToDateDialog() throws Exception {
    Path versions = server.file("Versions/versions.json");
    byte[] held = Files.readAllBytes(versions);
    // The listed version is lowered from 4.4.0 to 4.3.1, for which the up-to-date dialog is
    // expected; the finally block restores the held bytes so later tests read the unmodified file.
    Files.write(versions, new String(held).replace("4.4.0", "4.3.1").getBytes());
    try {
      click(R.id.buttonFirmwareUpdate);
      awaitDialog(R.string.firmware_up_to_date_details);
    } finally {
      Files.write(versions, held);
    }
  }

  @Test
  public void acceptedUpdateDownloadsAndFlashesTheDeviceImage() throws Exception {
    click(R.id.buttonFirmwareUpdate);
    // Accepting the terms dialog starts the download and flash, and a single device reboot marks
    // the end.
    awaitDialog(R.string.TERMS_OF_USE_TEXT).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    await(() -> device.storage.getReboots() == 1);

    byte[] image = Files.readAllBytes(server.file("firmware/device.bin"));
    // Storage is expected to hold the image from offset 0, then 32 bytes of 0xFF, then zeros up to
    // 8192; an 8000-byte image gives 0xFF at 8000 to 8031 and zeros from 8032 on. An image longer
    // than 8160 bytes makes the copy or the fill throw.
    byte[] expected = new byte[8192];
    System.arraycopy(image, 0, expected, 0, image.length);
    Arrays.fill(expected, image.length, image.length + 32, (byte) 0xFF);
    assertArrayEquals(expected, device.storage.read(0x380, expected.length));
    // The downloaded copy in app storage is expected to be gone after flashing.
    assertFalse(app.getFileStreamPath("DeviceFirmware").exists());
  }

  @Test
  public void configurationDownloadFlashesTheFileForTheSerial() throws Exception {
    // The server file minus its first 32 bytes is expected at storage offset 1, zero-padded to
    // 4096; a 1000-byte file gives 968 data bytes, then 3128 zeros. A file shorter than 32 or
    // longer than 4128 bytes makes arraycopy throw.
    byte[] file = Files.readAllBytes(server.file("Download/Online/1234567"));
    byte[] expected = new byte[4096];
    System.arraycopy(file, 32, expected, 0, file.length - 32);
    click(R.id.buttonConfigurationDownload);
    await(() -> Arrays.equals(expected, device.storage.read(1, expected.length)));
    // Byte 30 of the skipped 32-byte header is expected to be the model that AppState stored.
    assertEquals(file[30], AppState.getInstance().model);
  }

  @Test
  public void connectingReadsSerialAndRegionForConfigurationPageAndSystemInfo() {
    click(R.id.buttonConfigurationModify);
    assertEquals("https://updates.example/ConfigureNew/1/17038747083358278311", shadowOf(app).getNextStartedActivity().getDataString());

    ActivityController<SystemActivity> system = Robolectric.buildActivity(SystemActivity.class).setup();
    assertEquals("1234567", ((TextView) system.get().findViewById(R.id.updatingTextDeviceSerial)).getText().toString());
    assertEquals(app.getString(R.string.REGION_EUROPE), ((TextView) system.get().findViewById(R.id.updatingTextRegion)).getText().toString());
    system.pause().stop().destroy();
  }

  @Test
  public void statisticsUploadStoresTheDeviceBytesAndOpensTheResults() throws Exception {
    Path stored = server.file("statistics/1234567/STATS.ALP");
    // The file is deleted first, so its existence in the wait below can only come from this
    // upload.
    Files.deleteIfExists(stored);
    click(R.id.buttonUploadStatistics);
    // peekNextStartedActivity leaves the start queued, so getNextStartedActivity below still
    // returns it.
    await(() -> Files.exists(stored) && shadowOf(app).peekNextStartedActivity() != null);

    assertArrayEquals(device.storage.getStatistics(), Files.readAllBytes(stored));
    assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://statshost.example/StatisticsNew/"));
  }

  @Test
  public void statisticsWithBadCrcShowFailureDialog() throws Exception {
    byte[] data = DeviceStorage.withCrc(new byte[600]);
    // Flipping the low bit of byte 599 means the data and the CRC that withCrc produced no longer
    // match.
    data[599] ^= 1;
    device.storage.setStatistics(data);
    click(R.id.buttonUploadStatistics);
    awaitDialog(R.string.data_transfer_upload_failed_details);
  }

  @Test
  public void backupThenRestoreGivesBackTheSameFile() throws Exception {
    File file = app.getFileStreamPath("SSuppress.bin");
    RadarPoint point = new RadarPoint();
    point.uid = 42;
    point.latitude = 48.1;
    point.longitude = 11.5;
    // The file is written as an object stream holding a long 3 and then a one-point list, and its
    // exact bytes are kept for both comparisons.
    try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file.toPath()))) {
      out.writeLong(3);
      out.writeObject(new ArrayList<>(Arrays.asList(point)));
    }
    byte[] saved = Files.readAllBytes(file.toPath());

    // Backup is expected to upload the file byte for byte as backups/<serial>.bin on the server.
    click(R.id.buttonBaseBackup);
    answerCaptchaAndConfirm();
    awaitDialog(R.string.database_file_backup_success_details);
    assertArrayEquals(saved, Files.readAllBytes(server.file("backups/1234567.bin")));

    // The file is overwritten with three bytes so only a restore from the server can bring the
    // saved content back.
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    click(R.id.buttonBaseRestore);
    answerCaptchaAndConfirm();
    awaitDialog(R.string.database_file_restore_success_details);
    assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
  }

  /**
   * Backup and restore each show a captcha dialog and then a question; this helper fills in the
   * captcha, accepts it, waits for the next dialog and accepts that too.
   */
  private void answerCaptchaAndConfirm() throws Exception {
    AlertDialog captcha = awaitDialog(R.string.captcha_details);
    ((EditText) captcha.findViewById(R.id.editTextCaptcha)).setText("k7rx2");
    captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The question is recognised only as a latest dialog other than the captcha, and await returns
    // it.
    AlertDialog question = await(() -> ShadowAlertDialog.getLatestAlertDialog() != captcha);
    question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  private void click(int id) {
    activity.get().findViewById(id).performClick();
    // This runs what the click posted that is already due, without advancing the clock.
    idle(0);
  }

  /** Waits for an alert dialog showing this message. */
  private AlertDialog awaitDialog(int message) throws Exception {
    String text = app.getString(message);
    // Only a showing dialog whose message equals the resource text ends the wait, so an older
    // dismissed dialog or one with another message keeps it polling.
    return await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
  }

  /** Runs the main looper, letting the web requests finish in their threads, until done holds. */
  private AlertDialog await(BooleanSupplier done) throws Exception {
    // The loop runs at most 3000 rounds, about 15 s of looper time and 6 s of real sleep, before
    // the assertion below fails.
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
      idle(5);
      Thread.sleep(2);
    }
    assertTrue(done.getAsBoolean());
    // This returns the newest dialog whatever the condition was, so callers waiting on other
    // conditions may get an unrelated dialog or null.
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
