/*
 * A Kotlin classifier that carries annotations and exposes its name.
 */
package reflect.model;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;

public interface NamedMember extends KClassifier, KAnnotatedElement {
    String getName();
}
