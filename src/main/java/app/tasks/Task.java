package app.tasks;

import java.util.ArrayDeque;

/**
 * A result that completes once: with a value, an exception, or by being canceled.
 */
public final class Task {
    public final Object lock = new Object();
    public final ListenerQueue listeners = new ListenerQueue();
    public boolean complete;
    public boolean canceled;
    public Object result;
    public Exception exception;

    /**
     * Queued callbacks, each dispatched and removed once by flush.
     */
    public static final class ListenerQueue {
        private final ArrayDeque<TaskDispatchCallback> queue = new ArrayDeque<>();

        public void add(TaskDispatchCallback callback) {
            synchronized (this.queue) {
                this.queue.add(callback);
            }
        }

        /**
         * Takes the callbacks one at a time and dispatches each outside the lock.
         */
        public void flush(Task task) {
            while (true) {
                TaskDispatchCallback callback;
                synchronized (this.queue) {
                    callback = this.queue.poll();
                }
                if (callback == null) {
                    return;
                }
                callback.dispatch(task);
            }
        }
    }

    /**
     * Queues the callback; if the task is already complete it is flushed at once.
     */
    public void addListener(TaskDispatchCallback callback) {
        this.listeners.add(callback);
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        this.listeners.flush(this);
    }

    public boolean isSuccessful() {
        synchronized (this.lock) {
            return this.complete && !this.canceled && this.exception == null;
        }
    }

    /**
     * Completes with a value; a second completion throws IllegalStateException.
     */
    public void setResult(Object obj) {
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.result = obj;
        }
        this.listeners.flush(this);
    }

    /**
     * Completes with an error; a second completion throws IllegalStateException.
     */
    public void setException(Exception exc) {
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.exception = exc;
        }
        this.listeners.flush(this);
    }

    /**
     * Returns false if the task was already complete.
     */
    public boolean setCanceled() {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.canceled = true;
        }
        this.listeners.flush(this);
        return true;
    }

    private void checkNotComplete() {
        if (this.complete) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
