/*
 * A property read with no arguments, also usable as a Kotlin zero-argument function.
 */
package reflect.model;

import kotlin.jvm.functions.Function0;

public interface Getter extends Property, Function0 {
    Object get();
}
