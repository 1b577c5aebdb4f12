/*
 * Robolectric tests of the wearable SafeParcel types. One test writes each response to a Parcel
 * and reads it back through its CREATOR, checking every field, null nested values and who owns the
 * descriptor; the other feeds hand-built int sequences to the reader to check skipping and bounds.
 */
package com.google.android.gms.wearable.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearableParcelTest {
    /** The wearable parcels FileDescriptorResponse (with and without a file descriptor) and
     * PayloadResponse (with and without a payload) written to a Parcel and read back by their
     * CREATORs. */
    @Test
    public void parcelsRoundTrip() throws Exception {
        File file = File.createTempFile("wear", ".bin");
        // A real file gives the response a descriptor that can be written and checked for
        // validity.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        FileDescriptorResponse withFile = roundTrip(new FileDescriptorResponse(1, 7, descriptor),
                FileDescriptorResponse.CREATOR);
        assertEquals(1, withFile.versionCode);
        assertEquals(7, withFile.statusCode);
        // FileDescriptorResponse writes with PARCELABLE_WRITE_RETURN_VALUE, which closes the original.
        assertFalse(descriptor.getFileDescriptor().valid());
        // The read-back response holds its own open descriptor, which is closed before the file is
        // deleted.
        assertTrue(withFile.fileDescriptor.getFileDescriptor().valid());
        withFile.fileDescriptor.close();
        file.delete();
        FileDescriptorResponse without = roundTrip(new FileDescriptorResponse(2, 8, null),
                FileDescriptorResponse.CREATOR);
        assertEquals(2, without.versionCode);
        assertEquals(8, without.statusCode);
        // A null descriptor writes no field 3, so the reader keeps its default null.
        assertNull(without.fileDescriptor);

        PayloadResponse withPayload = roundTrip(new PayloadResponse(3, 9, new Payload(4, 5)),
                PayloadResponse.CREATOR);
        assertEquals(3, withPayload.versionCode);
        assertEquals(9, withPayload.statusCode);
        assertEquals(4, withPayload.payload.versionCode);
        assertEquals(5, withPayload.payload.value);
        PayloadResponse noPayload = roundTrip(new PayloadResponse(6, 10, null), PayloadResponse.CREATOR);
        assertEquals(6, noPayload.versionCode);
        assertEquals(10, noPayload.statusCode);
        assertNull(noPayload.payload);
    }

    /** An unknown field id is skipped; a field running past its object's end is refused. */
    @Test
    public void readerSkipsUnknownFieldsAndRefusesOverreads() {
        // An object header (id 0x4F45, size in the next int), then fields whose header holds the
        // size in its upper and the id in its lower 16 bits: unknown id 9, then ids 1 and 2.
        FileDescriptorResponse read = FileDescriptorResponse.CREATOR.createFromParcel(
                parcel(0xFFFF4F45, 24, 4 << 16 | 9, 2, 4 << 16 | 1, 3, 4 << 16 | 2, 8));
        // end is 8 plus 24, so all six ints after the size are read: id 9 skips its value 2, id 1
        // gives 3, id 2 gives 8, and id 3 never appears.
        assertEquals(3, read.versionCode);
        assertEquals(8, read.statusCode);
        assertNull(read.fileDescriptor);
        // Here end is 12, but the field header and its value leave the position at 16, so the
        // check after the loop throws.
        try {
            // The object holds 4 bytes, but field 1 takes 8.
            FileDescriptorResponse.CREATOR.createFromParcel(parcel(0xFFFF4F45, 4, 4 << 16 | 1, 3));
            fail();
        } catch (SafeParcelReader.ParseException expected) {
        }
    }

    private static Parcel parcel(int... ints) {
        Parcel parcel = Parcel.obtain();
        for (int value : ints) {
            parcel.writeInt(value);
        }
        // Rewind so createFromParcel starts at the first int written.
        parcel.setDataPosition(0);
        return parcel;
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        // flags are 0, so any extra flag comes from the type's own writeToParcel.
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        // Reading must consume exactly the bytes written, no more and no fewer.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return read;
    }
}
