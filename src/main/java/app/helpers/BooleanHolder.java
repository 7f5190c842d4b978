/*
 * Lets a final reference carry a boolean that callbacks change.
 */
package app.helpers;

/**
 * A mutable boolean that inner classes and callbacks can write.
 */
public class BooleanHolder {
    public boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }
}
