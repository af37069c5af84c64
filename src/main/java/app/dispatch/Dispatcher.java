package app.dispatch;

/**
 * Marker for dispatchers.
 */
public interface Dispatcher {
}
