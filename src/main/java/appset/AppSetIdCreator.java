/*
 * Rebuilds a zza from a safe-parcel. The object header gives the end position, each field header
 * is read and dispatched by id, and fields 1 and 2 are read as strings. The two strings go to the
 * zza constructor in field order. newArray supplies zza arrays of the requested length.
 */
package appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zza;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AppSetIdCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end marks where this object's fields stop; the loop and the final ensureAtEnd both check
        // against it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        // Fields may come in any order. Ids other than 1 and 2 are skipped, and a missing field leaves
        // its string null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                str = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                str2 = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zza(str, str2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zza[i];
    }
}
