package common;

/**
 * Marker for a dispatcher's data source.
 */
public interface DataSource {
}
