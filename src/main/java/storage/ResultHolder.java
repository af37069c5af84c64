package storage;

/**
 * Holds results between sends.
 */
public interface ResultHolder {
    /**
     * Drops what is no longer needed.
     */
    void cleanUp();
}
