/*
 * Corruption handler for an AndroidX DataStore that supplies no replacement data, so a read of
 * corrupt data fails with the same CorruptionException.
 */
package datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;

// Rethrows the corruption unchanged; the checked exception is thrown past the Java signature.
public final class DataStoreCorruptionHandler implements CorruptionHandler {
    @Override
    public Object handleCorruption(CorruptionException exception, Continuation continuation) {
        try {
            throw exception;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to the type variable T is unchecked and erased, so no check happens at runtime and
     * the checked exception is thrown as it is; the RuntimeException return type lets callers
     * write "throw" before the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
