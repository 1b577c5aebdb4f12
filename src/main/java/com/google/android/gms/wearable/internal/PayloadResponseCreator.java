/*
 * Writes and reads PayloadResponse with the same SafeParcel layout FileDescriptorResponseCreator
 * uses, except that field 3 is a nested Payload object with its own header.
 */
package com.google.android.gms.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class PayloadResponseCreator
  implements Parcelable.Creator<PayloadResponse>
{
  /**
   * Writes field ids 1, 2 and 3, and createFromParcel reads the same ids, so any change must be
   * made in both.
   */
  static void writeToParcel(PayloadResponse response, Parcel parcel, int flags)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, response.versionCode);
    SafeParcelWriter.writeInt(parcel, 2, response.statusCode);
    // flags reach Payload.writeToParcel, which ignores them; a null payload writes nothing for id
    // 3.
    SafeParcelWriter.writeParcelable(parcel, 3, response.payload, flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
  
  @Override
  public PayloadResponse createFromParcel(Parcel parcel)
  {
    // end comes from the outer header; the nested Payload's own end sits within it.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Defaults 0, 0 and null stand for any field the parcel lacks.
    int statusCode = 0;
    Payload payload = null;
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1: 
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 2: 
        statusCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 3: 
        // Payload.CREATOR validates its own header and checks its own end before this loop
        // continues.
        payload = SafeParcelReader.createParcelable(parcel, header, Payload.CREATOR);
      }
    }
    // Reaching end exactly is required; any other position throws ParseException.
    if (parcel.dataPosition() != end) {
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    }
    return new PayloadResponse(versionCode, statusCode, payload);
  }
  
  @Override
  public PayloadResponse[] newArray(int size)
  {
    return new PayloadResponse[size];
  }
}
