/*
 * Supplies the shared background Executor: a cached pool that reuses idle threads and starts a new
 * one whenever all are busy, so a task never waits behind a blocked one.
 */
package app.helpers;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The one background executor of the app. It grows on demand, because pollers and loaders may
 * block their thread for a long time; its threads are daemons so they never keep the process up.
 */
public abstract class AppExecutors {
    /**
     * Typed as Executor, so callers can submit work but cannot shut the pool down.
     */
    public static final Executor background = createBackground();

    private static ExecutorService createBackground() {
        return Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "background");
                // Every thread gets the same name, "background".
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
