/*
 * Serializes FileDescriptorResponse as a SafeParcel object: a header whose size covers the tagged
 * fields that follow, each field carrying its id and length. Reading loops until the object's end,
 * assigns known ids in any order, skips the rest, and builds the response from whatever was found.
 */
package com.google.android.gms.wearable.internal;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class FileDescriptorResponseCreator
  implements Parcelable.Creator<FileDescriptorResponse>
{
  /**
   * Writes field ids 1, 2 and 3, and createFromParcel reads the same ids, so any change must be
   * made in both.
   */
  static void writeToParcel(FileDescriptorResponse response, Parcel parcel, int flags)
  {
    // start marks the header; the object's size is only known once the fields are written, so
    // finishObjectHeader fills it in from start.
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, response.versionCode);
    SafeParcelWriter.writeInt(parcel, 2, response.statusCode);
    // With the last argument false, a null descriptor writes no field, and createFromParcel then
    // keeps its default null.
    SafeParcelWriter.writeParcelable(parcel, 3, response.fileDescriptor, flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
  
  @Override
  public FileDescriptorResponse createFromParcel(Parcel parcel)
  {
    // Reads the object header and returns the position where this object's fields end.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Any field absent from the parcel keeps these defaults: 0, 0 and null.
    int statusCode = 0;
    ParcelFileDescriptor descriptor = null;
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      // Ids other than 1, 2 or 3 take this branch.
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
        descriptor = SafeParcelReader.createParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
      }
    }
    // Reading must finish exactly at end, and stopping anywhere else throws.
    if (parcel.dataPosition() != end) {
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    }
    return new FileDescriptorResponse(versionCode, statusCode, descriptor);
  }
  
  @Override
  public FileDescriptorResponse[] newArray(int size)
  {
    return new FileDescriptorResponse[size];
  }
}
