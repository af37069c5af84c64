package scheduling;

/**
 * Marker for the sink that receives responses.
 */
public interface ResponseSink {
}
