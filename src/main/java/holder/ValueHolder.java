package holder;

import com.dropbox.core.v2.DbxRawClientV2;

/**
 * Keeps one DbxRawClientV2 value, fixed at construction.
 */
public class ValueHolder {
    private final DbxRawClientV2 value;

    public ValueHolder(DbxRawClientV2 value) {
        this.value = value;
    }
}
