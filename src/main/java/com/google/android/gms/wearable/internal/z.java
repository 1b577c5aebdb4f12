package com.google.android.gms.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class z
  implements SafeParcelable
{
  public static final Parcelable.Creator<z> CREATOR = new aa();
  public final ai payload;
  public final int statusCode;
  public final int versionCode;
  
  /**
   * Package-private, so only code in this package can build one.
   */
  z(int versionCode, int statusCode, ai payload)
  {
    this.versionCode = versionCode;
    this.statusCode = statusCode;
    this.payload = payload;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * Flags pass to aa.a unchanged, unlike x, which always adds 0x1.
   */
  public void writeToParcel(Parcel parcel, int flags)
  {
    aa.a(this, parcel, flags);
  }
}
