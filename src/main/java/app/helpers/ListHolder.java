/*
 * Lets a final reference carry a List that callbacks replace.
 */
package app.helpers;

import java.util.List;

/**
 * A mutable list reference that inner classes and callbacks can write.
 */
public class ListHolder {
    public List value;

    public ListHolder(List value) {
        this.value = value;
    }
}
