package reflect.model;

/**
 * A classifier or member identified by the name getName returns.
 */
public interface NamedMember extends Classifier, Analytics {
    String getName();
}
