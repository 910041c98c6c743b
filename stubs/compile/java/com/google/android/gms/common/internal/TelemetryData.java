// Stand-in for Google Play services' TelemetryData (Play services is not on these machines): one
// telemetry record.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class TelemetryData implements Parcelable {
  public static final Creator<TelemetryData> CREATOR = new Creator<TelemetryData>() {
    @Override
    public TelemetryData createFromParcel(Parcel in) {
      return new TelemetryData(in.readInt());
    }

    @Override
    public TelemetryData[] newArray(int size) {
      return new TelemetryData[size];
    }
  };

  private final int telemetryConfigVersion;

  public TelemetryData(int telemetryConfigVersion) {
    this.telemetryConfigVersion = telemetryConfigVersion;
  }

  public int getTelemetryConfigVersion() {
    return telemetryConfigVersion;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes only the version int, unlike Play services, whose parcel also carries the method
    // invocation list.
    dest.writeInt(telemetryConfigVersion);
  }
}
