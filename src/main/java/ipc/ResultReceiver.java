package ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint({"BanParcelableUsage"})
public class ResultReceiver implements Parcelable {
  ResultCallback callback = null;

  final Handler handler;

  final boolean oneWay;

  public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
      @Override
      public ResultReceiver createFromParcel(Parcel param1Parcel) {
        return new ResultReceiver(param1Parcel);
      }
      
      @Override
      public ResultReceiver[] newArray(int param1Int) {
        return new ResultReceiver[param1Int];
      }
    };

  ResultReceiver(Parcel paramParcel) {
    this.oneWay = false;
    this.handler = null;
    this.callback = ResultCallback.ResultCallbackStub.asInterface(paramParcel.readStrongBinder());
  }

  protected void onReceiveResult(int paramInt, Bundle paramBundle) {}

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    synchronized (this) {
      if (this.callback == null)
        this.callback = new ResultSender();
      paramParcel.writeStrongBinder(this.callback.asBinder());
    }
  }

  class ResultSender extends ResultCallback.ResultCallbackStub {
    @Override
    public void onResult(int param1Int, Bundle param1Bundle) {
      Handler handler2 = ResultReceiver.this.handler;
      if (handler2 != null) {
        handler2.post(new ResultRunnable(param1Int, param1Bundle));
      } else {
        ResultReceiver.this.onReceiveResult(param1Int, param1Bundle);
      } 
    }
  }

  class ResultRunnable implements Runnable {
    final int code;
    
    final Bundle data;
    
    ResultRunnable(int param1Int, Bundle param1Bundle) {
      this.code = param1Int;
      this.data = param1Bundle;
    }
    
    @Override
    public void run() {
      ResultReceiver.this.onReceiveResult(this.code, this.data);
    }
  }
}
