/*
 * One shared zero-length Continuation array, so callers need not allocate new empty arrays.
 */
package app.flow;

public abstract class EmptyContinuationArray {
    public static final kotlin.coroutines.Continuation[] EMPTY_ARRAY = new kotlin.coroutines.Continuation[0];
}
