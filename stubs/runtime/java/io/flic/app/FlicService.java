// Stand-in for the Flic app's service (a separate program on a phone): answers the calls the Flic library
// makes through flic.ipc.FlicLibInterface, keeps the buttons grabbed for each registered app and sends
// their events as broadcasts. It takes the app credentials as given.
package io.flic.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public class FlicService extends Service {
  private static final String DESCRIPTOR = "io.flic.lib.IFlicLibInterface";

  // Registered app id -> its grabbed buttons -> the broadcast flags it asked for.
  private static final Map<Long, Map<String, Integer>> apps = new HashMap<>();
  private static int grabbed;

  // Makes the service bindable under Robolectric, as if the Flic app were installed.
  public static void install(Application application) {
    IBinder binder = Robolectric.setupService(FlicService.class).onBind(null);
    shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName("io.flic.app", FlicService.class.getName()), binder);
  }

  static synchronized String grab(long intfId) {
    grabbed++;
    String buttonId = String.format("02:00:00:00:%02x:%02x", grabbed >> 8 & 0xff, grabbed & 0xff);
    apps.get(intfId).put(buttonId, 0);
    return buttonId;
  }

  // Sends the broadcast for a button event (SINGLE_CLICK, DOUBLE_CLICK, HOLD or REMOVED) if an app asked for it.
  public static synchronized void press(Context context, String buttonId, String event) {
    int flag = "REMOVED".equals(event) ? 16 : 8;
    for (Map<String, Integer> buttons : apps.values()) {
      Integer flags = buttons.get(buttonId);
      if (flags != null && (flags & flag) != 0) {
        context.sendBroadcast(new Intent("io.flic.FLICLIB_EVENT").putExtra("buttonId", buttonId).putExtra("event", event));
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
          return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        synchronized (FlicService.class) {
          switch (code) {
            case 1: // registerCallback(callback, appId, appSecret, appName)
              data.readStrongBinder();
              long intfId = apps.size() + 1;
              apps.put(intfId, new HashMap<String, Integer>());
              reply.writeNoException();
              reply.writeLong(intfId);
              return true;
            case 12: { // validateIntent(intfId, extras)
              Map<String, Integer> buttons = apps.get(data.readLong());
              Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
              reply.writeNoException();
              reply.writeInt(buttons != null && extras != null && buttons.containsKey(extras.getString("buttonId")) ? 1 : 0);
              return true;
            }
            case 13: { // listButtons(intfId)
              Map<String, Integer> buttons = apps.get(data.readLong());
              reply.writeNoException();
              reply.writeStringList(new ArrayList<>(buttons.keySet()));
              return true;
            }
            case 15: { // registerListenForBroadcast(intfId, buttonId, flags)
              Map<String, Integer> buttons = apps.get(data.readLong());
              String buttonId = data.readString();
              int listen = data.readInt();
              if (buttons.containsKey(buttonId)) {
                buttons.put(buttonId, listen);
              }
              reply.writeNoException();
              return true;
            }
            default:
              return super.onTransact(code, data, reply, flags);
          }
        }
      }
    };
  }
}
