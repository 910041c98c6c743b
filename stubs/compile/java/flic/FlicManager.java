// Stand-in for the Flic button library (not served by any registry): the one manager that binds to the
// Flic app's service, talks to it through flic.ipc.FlicLibInterface and grabs buttons through the Flic
// app's grab screen.
package flic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import app.init.AppInitializer;
import flic.ipc.FlicLibInterface;
import flicbutton.FlicButton;

public class FlicManager {
  public static final int GRAB_BUTTON_REQUEST_CODE = 52875;

  private static String appId;
  private static String appSecret;
  private static String appName;
  private static FlicManager instance;

  private final Context context;
  private final List<FlicManagerInitializedCallback> waiting = new ArrayList<>();
  private FlicLibInterface flicApp;
  private long intfId;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      FlicLibInterface bound = FlicLibInterface.Stub.asInterface(service);
      try {
        intfId = bound.registerCallback(null, appId, appSecret, appName);
      } catch (RemoteException e) {
        throw new RuntimeException(e);
      }
      flicApp = bound;
      for (FlicManagerInitializedCallback callback : waiting) {
        callback.onInitialized(FlicManager.this);
      }
      waiting.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      flicApp = null;
    }
  };

  private FlicManager(Context context) {
    this.context = context;
  }

  // Sets the credentials app.init.AppInitializer gives.
  public static void init() {
    AppInitializer.initialize();
  }

  public static void setAppCredentials(String id, String secret, String name) {
    appId = id;
    appSecret = secret;
    appName = name;
  }

  // Calls back at once when connected, else once the Flic app's service is bound.
  public static void getInstance(Context context, FlicManagerInitializedCallback callback) {
    if (instance == null) {
      FlicManager manager = new FlicManager(context.getApplicationContext());
      Intent intent = new Intent().setClassName("io.flic.app", "io.flic.app.FlicService");
      if (!manager.context.bindService(intent, manager.connection, Context.BIND_AUTO_CREATE)) {
        throw new FlicAppNotInstalledException("Flic app is not installed");
      }
      instance = manager;
    }
    if (instance.flicApp != null) {
      callback.onInitialized(instance);
    } else {
      instance.waiting.add(callback);
    }
  }

  public void initiateGrabButton(Activity activity) {
    Intent intent = new Intent().setClassName("io.flic.app", "io.flic.app.GrabButtonActivity").putExtra("intfId", intfId);
    activity.startActivityForResult(intent, GRAB_BUTTON_REQUEST_CODE);
  }

  // The button the grab screen answered with, if the Flic app lists it as grabbed for this app; else null.
  public FlicButton completeGrabButton(int requestCode, int resultCode, Intent data) {
    if (requestCode != GRAB_BUTTON_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
      return null;
    }
    String buttonId = data.getStringExtra("buttonId");
    try {
      return flicApp.listButtons(intfId).contains(buttonId) ? new FlicButton(this, buttonId) : null;
    } catch (RemoteException e) {
      throw new RuntimeException(e);
    }
  }

  public void registerListenForBroadcast(String buttonId, int flags) {
    try {
      flicApp.registerListenForBroadcast(intfId, buttonId, flags);
    } catch (RemoteException e) {
      throw new RuntimeException(e);
    }
  }

  // True if the Flic app sent this broadcast to this app.
  public boolean validateIntent(Intent intent) {
    try {
      return flicApp.validateIntent(intfId, intent.getExtras());
    } catch (RemoteException e) {
      throw new RuntimeException(e);
    }
  }
}
