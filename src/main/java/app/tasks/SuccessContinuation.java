/*
 * Maps a successful result to a new task that follows it.
 */
package app.tasks;

public interface SuccessContinuation {
    Task createTask(Object obj);
}
