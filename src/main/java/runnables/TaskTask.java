/*
 * Runnable for kind 5 only: it calls a ListenerDispatcher's listener as an OnCanceledListener
 * while holding dispatcher.lock. Every other kind does nothing.
 */
package runnables;

import app.tasks.ListenerDispatcher;
import app.tasks.OnCanceledListener;

/**
 * Kind 5 calls the cancel listener of a ListenerDispatcher in mode 0.
 */
public final class TaskTask implements Runnable {
    public final int kind;
    public final Object target;

    public TaskTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void run() {
        if (this.kind == 5) {
            ListenerDispatcher dispatcher = (ListenerDispatcher) this.target;
            // Holding the lock serialises the cancel call with anything else that synchronises on
            // it.
            synchronized (dispatcher.lock) {
                ((OnCanceledListener) dispatcher.listener).onCanceled();
            }
        }
    }
}
