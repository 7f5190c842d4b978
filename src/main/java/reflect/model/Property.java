package reflect.model;

/**
 * A callable member that is read as a property.
 */
public interface Property extends Invocable {
}
