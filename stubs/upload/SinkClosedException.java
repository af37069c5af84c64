// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package upload;

/**
 * The sink's failure.
 */
public final class SinkClosedException extends Exception {
}
