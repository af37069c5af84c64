/*
 * Delivers a task's outcome to one listener on an executor, and the constructor used decides which
 * outcome it reacts to. The constructor fixes the mode: 0 cancel, 1 complete, 2 failure, 3
 * success, 4 success continuation. dispatch receives the task and posts work only when the task's
 * state matches the mode. In mode 4 the object also acts as the listener that settles the
 * continuation's dependent task.
 */
package app.tasks;

import runnables.TaskRunnable;
import runnables.TaskTask;
import java.util.concurrent.Executor;

public final class ListenerDispatcher implements TaskDispatchCallback, OnSuccessListener, OnFailureListener, OnCanceledListener {
    public final Object lock;
    public final int mode;
    public final Executor executor;
    public final Object listener;

    public ListenerDispatcher(Executor executor, OnCanceledListener listener) {
        this.mode = 0;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public ListenerDispatcher(Executor executor, OnCompleteListener listener) {
        this.mode = 1;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public ListenerDispatcher(Executor executor, OnFailureListener listener) {
        this.mode = 2;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public ListenerDispatcher(Executor executor, OnSuccessListener listener) {
        this.mode = 3;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public ListenerDispatcher(Executor executor, SuccessContinuation continuation, Task task) {
        this.mode = 4;
        this.executor = executor;
        // Mode 4 reuses the fields: lock holds the continuation and listener holds the dependent
        // task.
        this.lock = continuation;
        this.listener = task;
    }

    /**
     * The three settling callbacks cast listener to Task, so they hold only for an instance built
     * by the continuation constructor; in any other mode they throw ClassCastException.
     */
    public final void onCanceled() {
        ((Task) this.listener).setCanceled();
    }

    public final void dispatch(Task task) {
        switch (mode) {
            case 0:
                // Cancel listeners run only for canceled tasks, and they get a TaskTask with code
                // 5 that is not given the task.
                if (task.canceled) {
                    synchronized (this.lock) {
                    }
                    this.executor.execute(new TaskTask(5, this));
                }
                return;
            case 1:
                synchronized (this.lock) {
                }
                this.executor.execute(new TaskRunnable(this, task, 3));
                return;
            case 2:
                // A canceled task is excluded here even if it is not successful, so it reaches
                // cancel and complete listeners but never failure ones.
                if (!task.isSuccessful() && !task.canceled) {
                    synchronized (this.lock) {
                    }
                    this.executor.execute(new TaskRunnable(this, task, 4));
                }
                return;
            case 3:
                if (task.isSuccessful()) {
                    synchronized (this.lock) {
                    }
                    this.executor.execute(new TaskRunnable(this, task, 5));
                }
                return;
            case 4:
                // Mode 4 posts without a state check, so code 6 receives the task whatever its
                // outcome.
                this.executor.execute(new TaskRunnable(this, task, 6));
                return;
            default:
                return;
        }
    }

    public final void onFailure(Exception error) {
        ((Task) this.listener).setException(error);
    }

    public final void onSuccess(Object result) {
        ((Task) this.listener).setResult(result);
    }
}
