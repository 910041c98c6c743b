/*
 * Checks that a ResultReceiver subclass gets results through the callback of a parcelled copy,
 * once by a direct call and once by a raw one-way binder transaction, recording each as code,
 * bundle string and ';' in order.
 */
package ipc;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {
  private final StringBuilder results = new StringBuilder();

  @Test
  public void resultSentInProcessAndThroughBinderReachesReceiver() throws Exception {
    // This parcel holds only a null binder and is rewound so the constructor reads it from the
    // start.
    Parcel empty = Parcel.obtain();
    empty.writeStrongBinder(null);
    empty.setDataPosition(0);
    ResultReceiver receiver = new ResultReceiver(empty) {
      @Override
      protected void onReceiveResult(int code, Bundle data) {
        results.append(code).append(data.getString("k")).append(';');
      }
    };
    Parcel parcel = Parcel.obtain();
    // Writing the receiver and recreating it through CREATOR gives a copy whose callback the test
    // expects to reach the original's onReceiveResult, producing "1a;".
    receiver.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
    Bundle bundle = new Bundle();
    bundle.putString("k", "a");
    copy.callback.onResult(1, bundle);

    Parcel call = Parcel.obtain();
    // The parcel is laid out as AIDL marshals send(int, Bundle): interface token, result code 2, a
    // 1 marking a non-null Bundle, then the bundle; transaction code 1 is the first interface
    // method, producing "2a;".
    call.writeInterfaceToken("android.support.v4.os.IResultReceiver");
    call.writeInt(2);
    call.writeInt(1);
    bundle.writeToParcel(call, 0);
    copy.callback.asBinder().transact(1, call, null, IBinder.FLAG_ONEWAY);
    assertEquals("1a;2a;", results.toString());
  }
}
