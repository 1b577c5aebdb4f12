// Stand-in for Google Play services' SafeParcelable: a Parcelable written through b and read through a.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable
  extends Parcelable
{
}
