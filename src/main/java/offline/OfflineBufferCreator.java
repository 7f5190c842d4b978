/*
 * Creates instances of zza from parcels in the SafeParcelable layout. It reads the object header
 * to find where the object ends and walks the fields up to that point. String fields 1, 2 and 3
 * are kept and passed to the constructor in that order; other field ids are skipped. The reader
 * then checks that the parcel position matches the end.
 */
package offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.offline.buffering.zza;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class OfflineBufferCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        // Array creation for Parcelable.Creator; the array elements start as null.
        return new zza[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String first = null;
        String second = null;
        String third = null;
        // Fields may come in any order; any of the three that is absent stays null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                first = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 2) {
                second = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                third = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zza(first, second, third);
    }
}
