/*
 * Two ints, a version code and a value, written as a SafeParcel object with ids 1 and 2. Unlike
 * the response types it keeps its reader in an anonymous CREATOR and its writer in writeToParcel
 * itself, so those two must be kept in step here.
 */
package com.google.android.gms.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * The payload carried by PayloadResponse: field ids 1 and 2, read and written like
 * FileDescriptorResponseCreator does.
 */
public class Payload
  implements SafeParcelable
{
  public static final Parcelable.Creator<Payload> CREATOR = new Parcelable.Creator<Payload>()
  {
    public Payload createFromParcel(Parcel parcel)
    {
      // end bounds the loop; a missing field leaves versionCode or value at 0.
      int end = SafeParcelReader.validateObjectHeader(parcel);
      int versionCode = 0;
      int value = 0;
      while (parcel.dataPosition() < end)
      {
        int header = SafeParcelReader.readHeader(parcel);
        switch (SafeParcelReader.getFieldId(header))
        {
        default: 
          // Unknown ids are skipped by their recorded size, so extra fields from another writer
          // still read.
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
        case 1: 
          versionCode = SafeParcelReader.readInt(parcel, header);
          break;
        case 2: 
          value = SafeParcelReader.readInt(parcel, header);
        }
      }
      // A field whose size ran past end leaves the position beyond it, which is refused.
      if (parcel.dataPosition() != end) {
        throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
      }
      return new Payload(versionCode, value);
    }
    
    public Payload[] newArray(int size)
    {
      return new Payload[size];
    }
  };
  public final int value;
  public final int versionCode;
  
  Payload(int versionCode, int value)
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
    // flags are not used, since neither field is a nested Parcelable.
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, versionCode);
    SafeParcelWriter.writeInt(parcel, 2, value);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
