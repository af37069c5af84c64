/*
 * A unit of work that a dispatcher queues on its executor, with kind choosing one of six actions.
 * Kinds 3 to 5 call the dispatcher's listener under dispatcher.lock with the source task, its
 * exception or its result. Kinds 1, 2 and 6 chain: they finish or forward a dependent outcome
 * based on the source task. When a continuation yields another Task, follow attaches the
 * dispatcher as its success, failure and cancel listener, so that task's outcome flows back.
 */
package runnables;

import app.tasks.ContinuationDispatcher;
import app.tasks.ListenerDispatcher;
import app.tasks.OnCanceledListener;
import app.tasks.OnCompleteListener;
import app.tasks.OnFailureListener;
import app.tasks.OnSuccessListener;
import app.tasks.SuccessContinuation;
import app.tasks.Task;
import java.util.concurrent.Executor;

/**
 * Queued work of a dispatcher: 1 and 2 run a continuation, 3 to 5 call a listener, 6 runs a
 * success continuation.
 */
public final class TaskRunnable implements Runnable {
    /**
     * This holds a ContinuationDispatcher for kinds 1 and 2, and a ListenerDispatcher for kinds 3
     * to 6.
     */
    public final Object callback;
    public final Task task;
    public final int kind;

    public TaskRunnable(Object callback, Task task, int kind) {
        this.callback = callback;
        this.task = task;
        this.kind = kind;
    }

    public final void run() {
        // Kinds outside 1 to 6 do nothing.
        switch (this.kind) {
            case 1:
            case 2:
                runContinuation((ContinuationDispatcher) this.callback);
                return;
            case 3: {
                ListenerDispatcher dispatcher = (ListenerDispatcher) this.callback;
                // The listener runs while dispatcher.lock is held, so it is serialised with
                // anything else that synchronises on that lock.
                synchronized (dispatcher.lock) {
                    ((OnCompleteListener) dispatcher.listener).onComplete(this.task);
                }
                return;
            }
            case 4: {
                ListenerDispatcher dispatcher = (ListenerDispatcher) this.callback;
                synchronized (dispatcher.lock) {
                    ((OnFailureListener) dispatcher.listener).onFailure(this.task.exception);
                }
                return;
            }
            case 5: {
                ListenerDispatcher dispatcher = (ListenerDispatcher) this.callback;
                synchronized (dispatcher.lock) {
                    ((OnSuccessListener) dispatcher.listener).onSuccess(this.task.result);
                }
                return;
            }
            case 6:
                runSuccessContinuation((ListenerDispatcher) this.callback);
                return;
            default:
                return;
        }
    }

    /**
     * Kind 1 completes with the mapped value; kind 2 follows the Task the continuation returns.
     */
    private void runContinuation(ContinuationDispatcher dispatcher) {
        // A canceled source cancels the dependent task and skips the continuation. setCanceled
        // does not throw if the dependent task is already complete.
        if (this.task.canceled) {
            dispatcher.task.setCanceled();
            return;
        }
        Object value;
        try {
            // The continuation receives the whole task, so a failed source reaches it too; only
            // cancellation is filtered out above.
            value = dispatcher.continuation.apply(this.task);
        } catch (Exception e) {
            // An exception thrown by the continuation becomes the dependent task's exception.
            dispatcher.task.setException(e);
            return;
        }
        if (this.kind == 1) {
            // Kind 1 uses the returned value as the result, null included.
            dispatcher.task.setResult(value);
        } else if (value == null) {
            // For kind 2 a null return is not a task, so the dependent task fails with a
            // NullPointerException.
            dispatcher.task.setException(new NullPointerException("Continuation returned null"));
        } else {
            // The dispatcher serves as all three listeners for the returned task.
            follow((Task) value, dispatcher.executor, dispatcher, dispatcher, dispatcher);
        }
    }

    /**
     * Unlike runContinuation, this reports through the dispatcher's own listener methods rather
     * than by completing a task.
     */
    private void runSuccessContinuation(ListenerDispatcher dispatcher) {
        if (this.task.canceled) {
            dispatcher.onCanceled();
            return;
        }
        if (!this.task.isSuccessful()) {
            // A failed source passes its exception on without calling the continuation.
            dispatcher.onFailure(this.task.exception);
            return;
        }
        Task next;
        try {
            // The continuation is taken from the dispatcher's lock field, cast to
            // SuccessContinuation.
            next = ((SuccessContinuation) dispatcher.lock).createTask(this.task.result);
        } catch (Exception e) {
            dispatcher.onFailure(e);
            return;
        }
        // A null task from the continuation is reported as a NullPointerException failure.
        if (next == null) {
            dispatcher.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        follow(next, dispatcher.executor, dispatcher, dispatcher, dispatcher);
    }

    /**
     * Passes the outcome of next to the given listeners on the executor.
     */
    private static void follow(Task next, Executor executor, OnSuccessListener success,
                               OnFailureListener failure, OnCanceledListener canceled) {
        // All three dispatchers share one executor. If next is already complete, Task.addListener
        // runs each of them at once.
        next.addListener(new ListenerDispatcher(executor, success));
        next.addListener(new ListenerDispatcher(executor, failure));
        next.addListener(new ListenerDispatcher(executor, canceled));
    }
}
