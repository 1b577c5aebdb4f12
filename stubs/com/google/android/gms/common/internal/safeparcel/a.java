// Stand-in for Google Play services' SafeParcel reader: reads the objects that b writes.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the format described in b. Every read ends at the end its length gives, and a length
 * running past the parcel's data throws a_2.
 */
public class a
{
  public static class a_2
    extends RuntimeException
  {
    public a_2(String message, Parcel parcel)
    {
      super(message + " (position " + parcel.dataPosition() + ", size " + parcel.dataSize() + ")");
    }
  }
  
  /**
   * Reads an object's length and returns the position just past its last field.
   */
  public static int B(Parcel parcel)
  {
    return end(parcel, "Object");
  }
  
  /**
   * Reads a field's id. The field's length follows and is read by g, a and b.
   */
  public static int A(Parcel parcel)
  {
    return parcel.readInt();
  }
  
  public static int ar(int header)
  {
    return header;
  }
  
  public static int g(Parcel parcel, int header)
  {
    int end = end(parcel, "Field " + header);
    if (end - parcel.dataPosition() < 4) {
      throw new a_2("Field " + header + " is too short for an int", parcel);
    }
    int value = parcel.readInt();
    parcel.setDataPosition(end);
    return value;
  }
  
  /**
   * An empty field reads as null.
   */
  public static <T extends Parcelable> T a(Parcel parcel, int header, Parcelable.Creator<T> creator)
  {
    int end = end(parcel, "Field " + header);
    if (end == parcel.dataPosition()) {
      return null;
    }
    T value = creator.createFromParcel(parcel);
    parcel.setDataPosition(end);
    return value;
  }
  
  /**
   * Skips a field.
   */
  public static void b(Parcel parcel, int header)
  {
    parcel.setDataPosition(end(parcel, "Field " + header));
  }
  
  private static int end(Parcel parcel, String what)
  {
    int length = parcel.readInt();
    if (length < 0 || parcel.dataSize() - parcel.dataPosition() < length) {
      throw new a_2(what + " of length " + length + " runs past the parcel", parcel);
    }
    return parcel.dataPosition() + length;
  }
}
