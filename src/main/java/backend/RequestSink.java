package backend;

/**
 * The scheduler a failed send is handed back to.
 */
public interface RequestSink {
    /**
     * Queues the message for the given attempt, later rather than now when later is true.
     */
    void schedule(upload.OutboundMessage message, int attempt, boolean later);
}
