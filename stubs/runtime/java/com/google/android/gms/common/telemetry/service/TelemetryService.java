// Stand-in for Google Play services' client telemetry service (Play services is not on these machines):
// keeps the telemetry records that clients log to it.
package com.google.android.gms.common.telemetry.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.internal.TelemetryData;

import org.robolectric.Robolectric;

public class TelemetryService extends Service {
  public final List<TelemetryData> received = new ArrayList<>();

  // Makes the service bindable under Robolectric through its start action in the Play services package.
  public static TelemetryService install(Application application) {
    TelemetryService service = Robolectric.setupService(TelemetryService.class);
    Intent intent = new Intent("com.google.android.gms.common.telemetry.service.START").setPackage("com.google.android.gms");
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName("com.google.android.gms", TelemetryService.class.getName()), service.onBind(intent));
    return service;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
          return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        received.add(data.readInt() != 0 ? TelemetryData.CREATOR.createFromParcel(data) : null);
        return true;
      }
    };
  }
}
