package app.flow;

import app.flow.base.Sentinel;

/**
 * Each marker is one shared instance, held in a static final field.
 */
public abstract class SentinelValues {
    public static final Sentinel NULL = new Sentinel("NULL");
    public static final Sentinel UNINITIALIZED = new Sentinel("UNINITIALIZED");
    public static final Sentinel DONE = new Sentinel("DONE");
}
