/*
 * Holds the five collaborators of a dispatcher, an executor, a request sink, a data source, a
 * result holder and a response sink, fixed at construction and exposed as public final fields; the
 * class adds no logic of its own.
 */
package app.dispatch;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import backend.RequestSink;
import common.DataSource;
import runtime.LoggerTag;
import scheduling.ResponseSink;
import storage.ResultHolder;

public final class TaskDispatcher implements Dispatcher {

    /**
     * The logger is named after LoggerTag, not this class, so its output goes under that tag.
     */
    public static final Logger LOG = Logger.getLogger(LoggerTag.class.getName());

    public final Executor executor;

    public final RequestSink scheduler;

    public final DataSource dataSource;

    public final ResultHolder cache;

    public final ResponseSink listener;

    public TaskDispatcher(Executor executor, RequestSink scheduler,
                          DataSource dataSource, ResultHolder cache,
                          ResponseSink listener) {
        this.executor = executor;
        this.scheduler = scheduler;
        this.dataSource = dataSource;
        this.cache = cache;
        this.listener = listener;
    }

}
