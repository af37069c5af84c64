/*
 * The producer side of a Task: it owns one task and completes it from outside. The try methods
 * record the outcome under the task's lock only if the task is not yet complete, so the first
 * completion wins and later ones are ignored.
 */
package app.tasks;

import common.Checks;

public final class TaskCompletionSource {
    public final Task task = new Task();

    public TaskCompletionSource() {
    }

    public void setResult(Object obj) {
        this.task.setResult(obj);
    }

    public boolean trySetException(Exception exc) {
        Task task = this.task;
        Checks.checkNotNull(exc, "Exception must not be null");
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = exc;
        }
        // Listeners are flushed after the lock is released, so they run without holding it.
        task.listeners.flush(task);
        return true;
    }

    public void trySetResult(Object obj) {
        Task task = this.task;
        synchronized (task.lock) {
            if (task.complete) {
                return;
            }
            task.complete = true;
            task.result = obj;
        }
        task.listeners.flush(task);
    }

}
