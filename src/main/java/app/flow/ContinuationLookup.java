/*
 * Abstract lookup that tests objects and returns their continuations as an array.
 */
package app.flow;

public abstract class ContinuationLookup {
    public abstract kotlin.coroutines.Continuation[] findContinuations(Object obj);

    public abstract boolean matches(Object obj);
}
