/*
 * Keeps a first-in-first-out list of waiting tasks and at most one running task, all under the
 * instance lock. A task starts when the queue is idle at enqueue, or when the running task reports
 * that it finished.
 */
package tasks;

import java.util.LinkedList;

/** Runs QueuedTasks one after another, in the order they were enqueued. */
public class TaskQueue {
    private final LinkedList<QueuedTask> pending = new LinkedList<>();
    private QueuedTask running;

    public synchronized void enqueue(QueuedTask task) {
        pending.add(task);
        if (running == null) {
            startNext();
        }
    }

    /** Drops the waiting tasks and cancels the running one. */
    public synchronized void cancelAll() {
        pending.clear();
        if (running != null) {
            // The running task stays recorded, so a task enqueued after cancelAll waits until that
            // one reports finished.
            running.cancelled = true;
        }
    }

    /** Whether a task of this class waits or runs without being cancelled. */
    public synchronized boolean contains(Class<?> type) {
        if (running != null && !running.cancelled && type.isInstance(running)) {
            return true;
        }
        for (QueuedTask task : pending) {
            if (type.isInstance(task)) {
                return true;
            }
        }
        return false;
    }

    synchronized void finished(QueuedTask task) {
        // Reports from a task that is no longer current are ignored, so a late finish cannot start
        // a second task beside the running one.
        if (running == task) {
            startNext();
        }
    }

    private void startNext() {
        running = pending.poll();
        if (running != null) {
            running.start(this);
        }
    }
}
