// Starts the app as Android would, on Robolectric, beside the stand-in radar device and web server,
// lets it run for a while and prints what the user would see. Run from the README's start command;
// the test command does not run it. The app's data (settings, stored device, terms accepted) is kept
// in target/start-data between starts.
// Options (system properties): start.seconds (how long the looper runs, default 5); what the user
// does: start.accept (accept the terms and allow what the app asks), start.pin (tap the device in
// the list and type this PIN); what the stand-in device does: start.alarm (laser or radar, sent
// once the app is connected).
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.MainActivity;
import com.norrano.alpconnect.activity.OnboardingActivity;
import com.norrano.alpconnect.application.MyApplication;
import com.norrano.alpconnect.service.BleService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import state.AppState;
import stubs.device.RadarDevice;
import stubs.server.WebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Start.RestoredApplication.class)
public class Start {
  private static final Path DATA = Paths.get("target", "start-data");
  private static final int DEVICE_PIN = 1234;

  /** MyApplication, started on the data a previous start left. */
  public static class RestoredApplication extends MyApplication {
    @Override
    public void onCreate() {
      copy(DATA, getDataDir().toPath());
      super.onCreate();
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
  private boolean serviceStarted;
  private boolean scanTapped;
  private boolean deviceTapped;
  // The main pager and its current page's view, found by report(); visible() shows only that page.
  private ViewPager mainPager;
  private View currentPage;

  @Test
  public void start() throws Exception {
    long seconds = Long.getLong("start.seconds", 5);
    boolean accept = Boolean.parseBoolean(System.getProperty("start.accept", "false"));
    String pin = System.getProperty("start.pin");
    String alarm = System.getProperty("start.alarm");

    WebServer.start();
    RadarDevice device = new RadarDevice("00:11:22:33:44:55", "1234567", DEVICE_PIN);
    System.out.println("Stand-in device \"" + device.getName().trim() + "\" advertising, PIN " + DEVICE_PIN);
    // Permissions the user allowed on an earlier start stay allowed.
    Path allowed = DATA.resolve("permissions-allowed");
    if (accept || Files.exists(allowed)) {
      Files.createDirectories(DATA);
      Files.write(allowed, new byte[0]);
      shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
          Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.POST_NOTIFICATIONS);
    }
    screens.add(Robolectric.buildActivity(MainActivity.class).setup());
    boolean alarmSent = false;
    boolean pinTyped = false;
    for (long elapsed = 0; elapsed < seconds * 1000; elapsed += 100) {
      run(100);
      Activity front = front();
      if (elapsed % 500 == 0) {
        device.advertise();
      }
      if (accept && front instanceof OnboardingActivity) {
        tap(front, R.id.buttonAccept);
      }
      if (pin != null && front instanceof MainActivity && !pinTyped) {
        pinTyped = choose(front, device.getName(), pin);
      }
      if (alarm != null && !alarmSent && AppState.getInstance().isDeviceConnected()) {
        run(1000);
        if ("radar".equals(alarm)) {
          device.radarCycle(RadarDevice.radarAlarm(2, 1, 0, 24150, 0, 5, 0));
        } else {
          device.laserAlarm(RadarDevice.LASER_FRONT, 1);
        }
        alarmSent = true;
      }
    }
    report();
    for (int i = screens.size() - 1; i >= 0; i--) {
      screens.get(i).pause().stop();
    }
    run(500);
    copy(app.getDataDir().toPath(), DATA);
  }

  /** Lets the looper run, and does what Android does with the activities and services the app starts. */
  private void run(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    Intent service;
    while ((service = shadowOf(app).getNextStartedService()) != null) {
      // Each start request is taken off the queue, but only the first one for BleService creates
      // the service and calls startCommand; later BleService starts and starts of any other
      // service are dropped, while Android would create a service that is not yet running and
      // deliver onStartCommand for every start request.
      if (!serviceStarted && BleService.class.getName().equals(service.getComponent().getClassName())) {
        Robolectric.buildService(BleService.class, service).create().startCommand(0, 1);
        serviceStarted = true;
      }
    }
    Intent started;
    while ((started = shadowOf(app).getNextStartedActivity()) != null) {
      if (started.getComponent() != null && OnboardingActivity.class.getName().equals(started.getComponent().getClassName())) {
        // The activity below only loses window focus here; Android would also pause it before the
        // new activity is resumed.
        front().onWindowFocusChanged(false);
        screens.add(Robolectric.buildActivity(OnboardingActivity.class, started).setup());
      } else {
        // Any activity other than OnboardingActivity, including an intent with no component, is
        // only printed and never created, whereas Android would launch it and bring it to the
        // front.
        System.out.println("The app opens: " + started);
      }
    }
    while (screens.size() > 1 && front().isFinishing()) {
      screens.remove(screens.size() - 1).pause().stop().destroy();
      screens.get(screens.size() - 1).resume();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Activity front() {
    return screens.get(screens.size() - 1).get();
  }

  private void tap(Activity activity, int id) {
    for (View view : visible(activity.getWindow().getDecorView())) {
      if (view.getId() == id && view instanceof Button) {
        view.performClick();
        return;
      }
    }
  }

  /** Taps the device in the scan list, then types the PIN when the app asks for it. */
  private boolean choose(Activity activity, String name, String pin) {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      EditText field = dialog.isShowing() ? dialog.findViewById(R.id.editTextDialog) : null;
      if (field != null) {
        field.setText(pin);
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        return true;
      }
    }
    ListView list = activity.findViewById(R.id.listViewPeripherals);
    if (list != null && list.getCount() > 0 && !deviceTapped) {
      deviceTapped = true;
      list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
    } else if (!deviceTapped) {
      View scan = activity.findViewById(R.id.buttonScan);
      if (scan != null && !scanTapped && !AppState.getInstance().isDeviceConnected()) {
        scan.performClick();
        scanTapped = true;
      }
    }
    return false;
  }

  private void report() {
    Activity front = front();
    System.out.println();
    if (front instanceof OnboardingActivity) {
      System.out.println("== Onboarding screen");
    } else {
      mainPager = front.findViewById(R.id.mainScreenPager);
      String[] pages = {"Scan", "Drive", "Map", "Settings"};
      String page = pages[mainPager.getCurrentItem()];
      System.out.println("== Main screen, page " + page
          + (AppState.getInstance().isDeviceConnected() ? ", connected to " + AppState.getInstance().getCurrentPeripheral().getDeviceName() : ", not connected"));
      for (Fragment fragment : ((FragmentActivity) front).getSupportFragmentManager().getFragments()) {
        if (fragment.getClass().getSimpleName().startsWith(page)) {
          currentPage = fragment.getView();
        }
      }
    }
    printTexts(front.getWindow().getDecorView());
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) {
        System.out.println("== Dialog");
        printTexts(dialog.getWindow().getDecorView());
      }
    }
    System.out.println("== Service log");
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.type >= Log.DEBUG && item.tag.contains("Service")) {
        System.out.println(item.tag + ": " + item.msg);
      }
    }
  }

  private void printTexts(View root) {
    Set<String> lines = new LinkedHashSet<>();
    for (View view : visible(root)) {
      if (view instanceof TextView && !(view instanceof EditText)) {
        String text = ((TextView) view).getText().toString().trim();
        if (!text.isEmpty()) {
          lines.add(text.replace('\n', ' '));
        }
      } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
        int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
        if (image > 0) {
          lines.add("[image " + app.getResources().getResourceEntryName(image) + "]");
        }
      }
    }
    for (String line : lines) {
      System.out.println("  " + line);
    }
  }

  /** The views a user sees: shown, and of the main pager only the current page. */
  private List<View> visible(View root) {
    List<View> out = new ArrayList<>();
    if (!root.isShown()) {
      return out;
    }
    out.add(root);
    if (root == mainPager) {
      if (currentPage != null) {
        out.addAll(visible(currentPage));
      }
    } else if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        out.addAll(visible(group.getChildAt(i)));
      }
    }
    return out;
  }

  private static void copy(Path from, Path to) {
    if (!Files.isDirectory(from)) {
      return;
    }
    try (Stream<Path> files = Files.walk(from)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Path target = to.resolve(from.relativize(file).toString());
        if (Files.isDirectory(file)) {
          Files.createDirectories(target);
        } else {
          Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
