/*
 * Bridges a source task to a continuation. dispatch hands the task to the executor wrapped in a
 * TaskRunnable, and the success, failure and cancel callbacks settle the dependent task held here
 * with the same outcome.
 */
package app.tasks;

import runnables.TaskRunnable;
import java.util.concurrent.Executor;

public final class ContinuationDispatcher implements TaskDispatchCallback, OnSuccessListener, OnFailureListener, OnCanceledListener {
    public final int mode;
    public final ContinuationFunction continuation;
    public final Executor executor;
    public final Task task;

    public ContinuationDispatcher(Executor executor, ContinuationFunction continuation, Task task, int mode) {
        this.mode = mode;
        this.executor = executor;
        this.continuation = continuation;
        this.task = task;
    }

    public final void onCanceled() {
        this.task.setCanceled();
    }

    public final void dispatch(Task task) {
        // Mode 0 passes code 1 to TaskRunnable, and every other mode value passes code 2.
        if (mode == 0) {
            this.executor.execute(new TaskRunnable(this, task, 1));
        } else {
            this.executor.execute(new TaskRunnable(this, task, 2));
        }
    }

    public final void onFailure(Exception error) {
        this.task.setException(error);
    }

    public final void onSuccess(Object obj) {
        this.task.setResult(obj);
    }
}
