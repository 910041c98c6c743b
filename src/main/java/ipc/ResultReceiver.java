/*
 * Lets a result code and Bundle be delivered back through a binder when this object is parceled.
 * writeToParcel lazily creates one ResultSender stub and writes its binder, while the parcel
 * constructor rebuilds a callback through asInterface and leaves the handler null. Results
 * arriving at the stub reach onReceiveResult, either posted to the handler or called directly on
 * the calling thread.
 */
package ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint({"BanParcelableUsage"})
public class ResultReceiver implements Parcelable {
  // Set either lazily in writeToParcel or by the parcel constructor; the synchronized block keeps
  // concurrent writes from creating two stubs.
  ResultCallback callback = null;

  final Handler handler;

  final boolean oneWay;

  public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
      @Override
      public ResultReceiver createFromParcel(Parcel source) {
        return new ResultReceiver(source);
      }
      
      @Override
      public ResultReceiver[] newArray(int size) {
        return new ResultReceiver[size];
      }
    };

  ResultReceiver(Parcel source) {
    this.oneWay = false;
    this.handler = null;
    this.callback = ResultCallback.ResultCallbackStub.asInterface(source.readStrongBinder());
  }

  // Does nothing by default; subclasses override it to act on a delivered result.
  protected void onReceiveResult(int resultCode, Bundle resultData) {}

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    synchronized (this) {
      // Creating the stub once means every parcel written from this object carries the same
      // binder.
      if (this.callback == null)
        this.callback = new ResultSender();
      dest.writeStrongBinder(this.callback.asBinder());
    }
  }

  class ResultSender extends ResultCallback.ResultCallbackStub {
    @Override
    public void onResult(int resultCode, Bundle resultData) {
      // With no handler, onReceiveResult runs on whatever thread delivered the call, which for a
      // remote caller is a binder thread.
      if (handler != null) {
        handler.post(new ResultRunnable(resultCode, resultData));
      } else {
        ResultReceiver.this.onReceiveResult(resultCode, resultData);
      } 
    }
  }

  // Captures the code and Bundle so they can be delivered later on the handler's thread.
  class ResultRunnable implements Runnable {
    final int code;
    
    final Bundle data;
    
    ResultRunnable(int resultCode, Bundle resultData) {
      this.code = resultCode;
      this.data = resultData;
    }
    
    @Override
    public void run() {
      ResultReceiver.this.onReceiveResult(this.code, this.data);
    }
  }
}
