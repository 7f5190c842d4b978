/*
 * Requires one member, getId, from every item of the recordings list.
 */
package app.helpers;

/**
 * An item of the recordings list: a recording or a date header, each with a stable id.
 */
public interface PlayerContract {
    long getId();
}
