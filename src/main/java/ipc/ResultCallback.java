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
    private static <T> T readParcelable(Parcel param1Parcel, Parcelable.Creator<T> param1Creator) {
      return (param1Parcel.readInt() != 0) ? param1Creator.createFromParcel(param1Parcel) : null;
    }
  }

  abstract class ResultCallbackStub extends Binder implements ResultCallback {
    public ResultCallbackStub() {
      attachInterface(this, "android.support.v4.os.IResultReceiver");
    }

    public static ResultCallback asInterface(IBinder param1IBinder) {
      if (param1IBinder == null)
        return null;
      IInterface iInterface = param1IBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
      return (iInterface != null && iInterface instanceof ResultCallback) ? (ResultCallback)iInterface : new ResultCallbackProxy(param1IBinder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
        data.enforceInterface("android.support.v4.os.IResultReceiver"); 
      if (code != INTERFACE_TRANSACTION) {
        if (code != 1)
          return super.onTransact(code, data, reply, flags); 
        onResult(data.readInt(), ResultCallback.ParcelHelper.readParcelable(data, Bundle.CREATOR));
        return true;
      } 
      reply.writeString("android.support.v4.os.IResultReceiver");
      return true;
    }

    private static class ResultCallbackProxy implements ResultCallback {
      private IBinder binder;

      ResultCallbackProxy(IBinder param2IBinder) {
        this.binder = param2IBinder;
      }

      @Override
      public IBinder asBinder() {
        return this.binder;
      }

      @Override
      public void onResult(int paramInt, Bundle paramBundle) {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
          data.writeInt(paramInt);
          if (paramBundle != null) {
            data.writeInt(1);
            paramBundle.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // one-way call handled by the stub's transaction code 1
          this.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
          e.printStackTrace();
        } finally {
          data.recycle();
        }
      }
    }
  }
}
