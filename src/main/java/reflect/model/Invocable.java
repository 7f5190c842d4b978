/*
 * Describes a callable member in Kotlin reflection terms: positional or map-based calls, its
 * parameters, return and type parameters, visibility and modality.
 */
package reflect.model;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;

public interface Invocable extends KAnnotatedElement {
    Object call(Object... args);

    Object callBy(Map map);

    List getParameters();

    KType getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
