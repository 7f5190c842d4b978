/*
 * Chainable writer: each call returns a Writer and may throw IOException.
 */
package descriptor;

import java.io.IOException;

public interface Writer {
    Writer add(String key) throws IOException;

    Writer writeBoolean(boolean value) throws IOException;
}
