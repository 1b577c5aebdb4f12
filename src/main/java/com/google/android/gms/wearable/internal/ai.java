package com.google.android.gms.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;

/**
 * The payload carried by z: field ids 1 and 2, read and written like y does.
 */
public class ai
  implements SafeParcelable
{
  public static final Parcelable.Creator<ai> CREATOR = new Parcelable.Creator<ai>()
  {
    public ai createFromParcel(Parcel parcel)
    {
      int end = a.B(parcel);
      int versionCode = 0;
      int value = 0;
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
          value = a.g(parcel, header);
        }
      }
      if (parcel.dataPosition() != end) {
        throw new a.a_2("Overread allowed size end=" + end, parcel);
      }
      return new ai(versionCode, value);
    }
    
    public ai[] newArray(int size)
    {
      return new ai[size];
    }
  };
  public final int value;
  public final int versionCode;
  
  ai(int versionCode, int value)
  {
    this.versionCode = versionCode;
    this.value = value;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    int start = b.C(parcel);
    b.c(parcel, 1, versionCode);
    b.c(parcel, 2, value);
    b.G(parcel, start);
  }
}
