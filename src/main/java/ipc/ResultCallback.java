/*
 * Carries an integer result code and an optional Bundle across a binder, using a stub that
 * receives transactions and a proxy that sends them. Callers turn an IBinder into a ResultCallback
 * through asInterface. The proxy writes the interface token, the code, a presence flag and the
 * Bundle, then sends transaction 1 one-way. The stub checks the token, reads the same fields in
 * the same order and calls onResult. Both sides rely on the same descriptor string, so changing it
 * on one side breaks the other.
 */
package ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {
  public abstract void onResult(int resultCode, Bundle resultData);

  class ParcelHelper {
    /**
     * Reads the presence flag the proxy wrote: nonzero means a parcelable follows and is built
     * with the creator, zero yields null without reading further.
     */
    private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
      return (parcel.readInt() != 0) ? creator.createFromParcel(parcel) : null;
    }
  }

  abstract class ResultCallbackStub extends Binder implements ResultCallback {
    public ResultCallbackStub() {
      attachInterface(this, "android.support.v4.os.IResultReceiver");
    }

    public static ResultCallback asInterface(IBinder binder) {
      if (binder == null)
        return null;
      IInterface iInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
      // A local interface means the stub lives in this process, so it is called directly without
      // parceling; any other binder is wrapped in a proxy that marshals each call.
      return (iInterface != null && iInterface instanceof ResultCallback) ? (ResultCallback)iInterface : new ResultCallbackProxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Transactions in the user range must start with the matching descriptor token;
      // enforceInterface throws a SecurityException otherwise.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
        data.enforceInterface("android.support.v4.os.IResultReceiver"); 
      if (code != INTERFACE_TRANSACTION) {
        if (code != 1)
          return super.onTransact(code, data, reply, flags); 
        // Field order must mirror the proxy's onResult: code first, then the flagged Bundle.
        onResult(data.readInt(), ResultCallback.ParcelHelper.readParcelable(data, Bundle.CREATOR));
        return true;
      } 
      // INTERFACE_TRANSACTION is answered with the descriptor so a remote caller can identify this
      // interface.
      reply.writeString("android.support.v4.os.IResultReceiver");
      return true;
    }

    private static class ResultCallbackProxy implements ResultCallback {
      private IBinder binder;

      ResultCallbackProxy(IBinder binder) {
        this.binder = binder;
      }

      @Override
      public IBinder asBinder() {
        return this.binder;
      }

      @Override
      public void onResult(int resultCode, Bundle resultData) {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
          data.writeInt(resultCode);
          if (resultData != null) {
            data.writeInt(1);
            resultData.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // one-way call handled by the stub's transaction code 1
          this.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
          // Failures are only printed; because the call is one-way, the caller gets no result or
          // status either way.
          e.printStackTrace();
        } finally {
          // Recycling in finally returns the parcel to the pool on every path, including after an
          // exception.
          data.recycle();
        }
      }
    }
  }
}
