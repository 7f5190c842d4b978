/*
 * A property read with two receivers, also a two-argument Kotlin function, exposing its getter.
 */
package reflect.model;

import kotlin.jvm.functions.Function2;

public interface PropertyAccessor extends Property, Function2 {
    PropertyGetter getGetter();

    Object get(Object receiver1, Object receiver2);

    public interface PropertyGetter extends MemberDescriptor, Function2 {
    }
}
