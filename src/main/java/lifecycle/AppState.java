/*
 * Holds a process-wide flag that only ever goes from false to true; it is volatile so a receiver
 * on another thread sees the write.
 */
package lifecycle;

/**
 * Whether the app's startup work has run in this process. Receivers that need it (OnPhoneState)
 * wait until it is ready.
 */
public final class AppState {
    private static volatile boolean ready;

    private AppState() {
    }

    public static boolean isReady() {
        return ready;
    }

    /** Called once startup has finished (AppStartup). */
    public static void setReady() {
        ready = true;
    }
}
