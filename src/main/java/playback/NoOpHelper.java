/*
 * Holds a single static method, run, whose body is empty.
 */
package playback;

public abstract class NoOpHelper {
    public static void run() {
    }
}
