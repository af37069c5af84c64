/*
 * Sends commands to one static cached pool shared by every instance. Its threads are named
 * "task-background" and are daemons, so they do not keep the process alive.
 */
package app.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each command on a shared pool of daemon threads.
 */
public final class BackgroundExecutor implements Executor {
    /**
     * A cached pool reuses idle threads and creates a new one when none is free.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "task-background");
        thread.setDaemon(true);
        return thread;
    });

    public final void execute(Runnable command) {
        POOL.execute(command);
    }
}
