/*
 * Pairs a version and status code with an optional Payload; all three are final and parceled by
 * PayloadResponseCreator, which CREATOR also is.
 */
package com.google.android.gms.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class PayloadResponse
  implements SafeParcelable
{
  public static final Parcelable.Creator<PayloadResponse> CREATOR = new PayloadResponseCreator();
  /**
   * May be null: the writer then omits field 3 and the reader keeps null, as the round-trip test
   * shows.
   */
  public final Payload payload;
  public final int statusCode;
  public final int versionCode;
  
  /**
   * Package-private, so only code in this package can build one.
   */
  PayloadResponse(int versionCode, int statusCode, Payload payload)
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
   * Flags pass to PayloadResponseCreator.writeToParcel unchanged, unlike FileDescriptorResponse,
   * which always adds 0x1.
   */
  public void writeToParcel(Parcel parcel, int flags)
  {
    PayloadResponseCreator.writeToParcel(this, parcel, flags);
  }
}
