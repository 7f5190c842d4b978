package reflect.model;

import java.util.List;
import java.util.Map;

/**
 * Callable member, invoked positionally with call or by parameter map with callBy.
 */
public interface Invocable extends Analytics {
    Object call(Object... args);

    Object callBy(Map map);

    List getParameters();

    TypeInfo getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
