// Stand-in for Google Play services' SafeParcel writer: writes the objects that a reads.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An object is an int byte length followed by its fields. A field is an int id, an int byte length
 * and then its value, so a reader can skip ids it does not know.
 */
public class b
{
  /**
   * Begins an object with a placeholder length and returns its position for G.
   */
  public static int C(Parcel parcel)
  {
    int start = parcel.dataPosition();
    parcel.writeInt(0);
    return start;
  }
  
  /**
   * Ends the object (or field) begun at start by writing the byte count that followed its length.
   */
  public static void G(Parcel parcel, int start)
  {
    int end = parcel.dataPosition();
    parcel.setDataPosition(start);
    parcel.writeInt(end - start - 4);
    parcel.setDataPosition(end);
  }
  
  public static void c(Parcel parcel, int id, int value)
  {
    parcel.writeInt(id);
    parcel.writeInt(4);
    parcel.writeInt(value);
  }
  
  /**
   * A null value is written as an empty field when writeNull is set and left out otherwise; both
   * read back as null.
   */
  public static void a(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull)
  {
    if (value == null && !writeNull) {
      return;
    }
    parcel.writeInt(id);
    int start = C(parcel);
    if (value != null) {
      value.writeToParcel(parcel, flags);
    }
    G(parcel, start);
  }
}
