/*
 * Drives one queued task across threads. start posts to the main looper, checks the cancel flag
 * and runs onPreExecute. It then hands doInBackground to the injected executor and posts
 * onPostExecute back to the main thread, after which the owning TaskQueue is told so the next task
 * can begin. The volatile cancelled flag is set by TaskQueue and read by the background work
 * through shouldStop.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A task in the manner of AsyncTask, run by a TaskQueue: onPreExecute on the main thread,
 * doInBackground on the executor, then onPostExecute on the main thread. A cancelled task that is
 * already running ends its work early (see shouldStop) and still gets onPostExecute; one cancelled
 * while waiting never starts.
 */
public abstract class QueuedTask {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor executor;
    /**
     * Package-private so TaskQueue.cancelAll can set it; nothing here ever clears it again.
     */
    volatile boolean cancelled;

    protected QueuedTask(Executor executor) {
        this.executor = executor;
    }

    protected void onPreExecute() {
        // hook for subclasses
    }

    /** params is an empty Void array. */
    protected abstract Object doInBackground(Object[] params);

    protected void onProgressUpdate(Integer... values) {
        // hook for subclasses
    }

    protected void onPostExecute(Object result) {
        // hook for subclasses
    }

    /** True once the task is cancelled; long work checks it between steps. */
    protected boolean shouldStop() {
        return cancelled;
    }

    /** Hands the values to onProgressUpdate on the main thread. */
    protected void publishProgress(final Integer... values) {
        // Each call posts on its own, so updates reach the main thread in call order, but after
        // the background work has already moved on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    void start(final TaskQueue queue) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread just before the task would begin. A cancelAll between
                // enqueue and this post skips onPreExecute and the work, yet the queue is still
                // told so it moves on.
                if (cancelled) {
                    queue.finished(QueuedTask.this);
                    return;
                }
                onPreExecute();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Object result = null;
                        try {
                            result = doInBackground(new Void[0]);
                        } finally {
                            final Object finalResult = result;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onPostExecute(finalResult);
                                    queue.finished(QueuedTask.this);
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
