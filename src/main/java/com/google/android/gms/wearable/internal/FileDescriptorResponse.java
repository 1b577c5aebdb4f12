/*
 * Holds a version code, a status code and an optional ParcelFileDescriptor as final fields, set
 * once by the package-private constructor. Writing is handed to
 * FileDescriptorResponseCreator.writeToParcel and reading to the same class through CREATOR, so
 * the field layout lives only there.
 */
package com.google.android.gms.wearable.internal;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class FileDescriptorResponse
  implements SafeParcelable
{
  /**
   * The Android Parcelable contract looks up this static CREATOR to rebuild instances from a
   * Parcel.
   */
  public static final Parcelable.Creator<FileDescriptorResponse> CREATOR = new FileDescriptorResponseCreator();
  public final ParcelFileDescriptor fileDescriptor;
  public final int statusCode;
  public final int versionCode;
  
  /**
   * Built by FileDescriptorResponseCreator.createFromParcel from field ids 1, 2 and 3.
   */
  FileDescriptorResponse(int versionCode, int statusCode, ParcelFileDescriptor fileDescriptor)
  {
    this.versionCode = versionCode;
    this.statusCode = statusCode;
    this.fileDescriptor = fileDescriptor;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * Every write adds Parcelable.PARCELABLE_WRITE_RETURN_VALUE (0x1) to the caller's flags, and
   * FileDescriptorResponseCreator.writeToParcel receives the combined value.
   */
  public void writeToParcel(Parcel parcel, int flags)
  {
    FileDescriptorResponseCreator.writeToParcel(this, parcel, flags | Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
  }
}
