package holder;

import U0.c_2;

/**
 * Keeps one c_2 value, fixed at construction.
 */
public class ValueHolder {
    private final c_2 value;

    public ValueHolder(c_2 value) {
        this.value = value;
    }
}
