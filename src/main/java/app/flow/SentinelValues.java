/*
 * Three named Symbol markers, each one shared instance, for the NULL, UNINITIALIZED and DONE
 * states.
 */
package app.flow;

import kotlinx.coroutines.internal.Symbol;

public abstract class SentinelValues {
    public static final Symbol NULL = new Symbol("NULL");
    public static final Symbol UNINITIALIZED = new Symbol("UNINITIALIZED");
    public static final Symbol DONE = new Symbol("DONE");
}
