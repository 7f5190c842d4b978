package com.microsoft.graph.serializer;

import com.google.gson.JsonElement;
import com.microsoft.graph.logger.ILogger;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Serialization helper for EDM native types
 */
public class EdmNativeTypeSerializer {

    /**
     * Deserializes an object from JSON
     * @param element        The JSON element to deserialize
     * @param clazz          The class type to deserialize to
     * @param logger         The logger
     * @param <T>            The return type, inferred from clazz
     * @return               The deserialized object
     */
    public static <T> T deserialize(final JsonElement element,
                                    final Class<T> clazz,
                                    final ILogger logger) {
        // A null element or class, a JSON array, or JSON null all give null rather than throwing.
        if (element != null && clazz != null) {
            if (element.isJsonPrimitive()) {
                return getPrimitiveValue(element, clazz);
            } else if (element.isJsonObject()) {
                // An object counts only when it carries a primitive "@odata.null" member. That
                // member is converted in place of the object.
                final JsonElement jsonNull = element.getAsJsonObject().get("@odata.null");
                if (jsonNull != null && jsonNull.isJsonPrimitive()) {
                    return getPrimitiveValue(jsonNull, clazz);
                }
            }
        }
        return null;
    }

    /**
     * Extracts the primitive value of an EDM native type.
     * All GUIDs are represented as strings
     * @param element        The JsonElement to extract the primitive value from
     * @param clazz          The type to cast the primitive as
     * @param <T>            The return type, inferred from clazz
     * @return               The primitive value as clazz
     */
    private static <T> T getPrimitiveValue(final JsonElement element, final Class<T> clazz) {
        // Unsupported target classes give null. A primitive that does not fit the requested type
        // makes Gson throw, for example "abc" requested as Integer.
        if (clazz == Boolean.class) {
            return (T) Boolean.valueOf(element.getAsBoolean());
        } else if (clazz == String.class) {
            return (T) element.getAsString();
        } else if (clazz == Integer.class) {
            return (T) Integer.valueOf(element.getAsInt());
        } else if (clazz == UUID.class) {
            // A string that is not in canonical UUID form makes UUID.fromString throw
            // IllegalArgumentException.
            return (T) UUID.fromString(element.getAsString());
        } else if (clazz == Long.class) {
            return (T) Long.valueOf(element.getAsLong());
        } else if (clazz == Float.class) {
            return (T) Float.valueOf(element.getAsFloat());
        } else if (clazz == BigDecimal.class) {
            return (T) element.getAsBigDecimal();
        } else {
            return null;
        }
    }
}
