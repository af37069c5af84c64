package runtime;

/**
 * Only names a logger.
 */
public final class LoggerTag {
}
