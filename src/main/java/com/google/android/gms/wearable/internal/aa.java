package com.google.android.gms.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;

public class aa
  implements Parcelable.Creator<z>
{
  /**
   * Writes field ids 1, 2 and 3, and createFromParcel reads the same ids, so any change must be
   * made in both.
   */
  static void a(z response, Parcel parcel, int flags)
  {
    int start = b.C(parcel);
    b.c(parcel, 1, response.versionCode);
    b.c(parcel, 2, response.statusCode);
    b.a(parcel, 3, response.payload, flags, false);
    b.G(parcel, start);
  }
  
  @Override
  public z createFromParcel(Parcel parcel)
  {
    int end = a.B(parcel);
    int statusCode = 0;
    ai payload = null;
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = a.A(parcel);
      switch (a.ar(header))
      {
      default: 
        a.b(parcel, header);
        break;
      case 1: 
        versionCode = a.g(parcel, header);
        break;
      case 2: 
        statusCode = a.g(parcel, header);
        break;
      case 3: 
        payload = a.a(parcel, header, ai.CREATOR);
      }
    }
    if (parcel.dataPosition() != end) {
      throw new a.a_2("Overread allowed size end=" + end, parcel);
    }
    return new z(versionCode, statusCode, payload);
  }
  
  @Override
  public z[] newArray(int size)
  {
    return new z[size];
  }
}
