package com.google.android.gms.wearable.internal;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;

public class y
  implements Parcelable.Creator<x>
{
  /**
   * Writes field ids 1, 2 and 3, and createFromParcel reads the same ids, so any change must be
   * made in both.
   */
  static void a(x response, Parcel parcel, int flags)
  {
    int start = b.C(parcel);
    b.c(parcel, 1, response.versionCode);
    b.c(parcel, 2, response.statusCode);
    b.a(parcel, 3, response.fileDescriptor, flags, false);
    b.G(parcel, start);
  }
  
  @Override
  public x createFromParcel(Parcel parcel)
  {
    int end = a.B(parcel);
    // Any field absent from the parcel keeps these defaults: 0, 0 and null.
    int statusCode = 0;
    ParcelFileDescriptor descriptor = null;
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = a.A(parcel);
      switch (a.ar(header))
      {
      // Ids other than 1, 2 or 3 take this branch.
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
        descriptor = a.a(parcel, header, ParcelFileDescriptor.CREATOR);
      }
    }
    // Reading must finish exactly at end, and stopping anywhere else throws.
    if (parcel.dataPosition() != end) {
      throw new a.a_2("Overread allowed size end=" + end, parcel);
    }
    return new x(versionCode, statusCode, descriptor);
  }
  
  @Override
  public x[] newArray(int size)
  {
    return new x[size];
  }
}
