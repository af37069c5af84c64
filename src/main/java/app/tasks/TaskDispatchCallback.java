/*
 * Hook called with a task so that a queued listener can react to it.
 */
package app.tasks;

public interface TaskDispatchCallback {
    public abstract void dispatch(Task task);
}
