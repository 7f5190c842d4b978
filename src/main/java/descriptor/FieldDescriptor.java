/*
 * Pairs a field name with annotations keyed by their annotation type, so they can be looked up by
 * type. A descriptor comes either from of, with no annotations, or from a Builder that gathers
 * annotations and copies them into an unmodifiable map. Equality and hashing use both the name and
 * that map, so two descriptors match only when the name and every type-to-annotation pair agree.
 */
package descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    private final String name;
    private final Map<Class<?>, Object> annotations;

    public static Builder builder(String name) {
        return new Builder(name);
    }
    /**
     * Has no annotations, so it equals a built descriptor with the same name whose builder never
     * had withProperty called.
     */
    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when no annotation of that type was added. The cast holds because only
     * Builder.withProperty puts values, and those are annotations.
     */
    public Annotation getProperty(Class<?> clazz) {
        return (Annotation) annotations.get(clazz);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor fieldDescriptor = (FieldDescriptor) o;
        return name.equals(fieldDescriptor.name) && annotations.equals(fieldDescriptor.annotations);
    }

    @Override
    public int hashCode() {
        // For example, a name hash h and a map hash m give 31 * h + m, which stays consistent with
        // equals because both use the same two parts.
        int result = name.hashCode();
        result = (31 * result) + annotations.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists only the annotation values; their types are left out.
        return "FieldDescriptor{"
                + "name="
                + name
                + ", properties="
                + annotations.values()
                + "}";
    }

    private FieldDescriptor(String name, Map<Class<?>, Object> annotations) {
        this.name = name;
        this.annotations = annotations;
    }

    public static final class Builder {
        private final String name;

        private Map<Class<?>, Object> annotations = null;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            // The copy means later withProperty calls on this builder leave descriptors already
            // built unchanged. A builder with no properties yields the shared empty map.
            Map<Class<?>, Object> annotations =
                    this.annotations == null
                            ? Collections.emptyMap()
                            : Collections.unmodifiableMap(new HashMap<>(this.annotations));
            return new FieldDescriptor(this.name, annotations);
        }

        public Builder withProperty(Annotation annotation) {
            if (annotations == null) {
                annotations = new HashMap<>();
            }
            // Keyed by annotation type, so a second annotation of the same type replaces the
            // first.
            annotations.put(annotation.annotationType(), annotation);
            return this;
        }
    }
}
