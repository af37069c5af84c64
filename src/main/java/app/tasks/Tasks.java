/*
 * Shared static instances of a main-thread handler and a background executor.
 */
package app.tasks;

import runtime.MainHandler;

public abstract class Tasks {
    public static final MainHandler mainThreadHandler = new MainHandler();
    public static final BackgroundExecutor backgroundExecutor = new BackgroundExecutor();
}
