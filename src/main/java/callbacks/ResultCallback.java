/*
 * One-method callback, so a lambda or method reference fits.
 */
package callbacks;

/**
 * Receives one result value.
 */
public interface ResultCallback<T> {
    void accept(T value);
}
