/*
 * Computes a value from a task and may fail with IOException.
 */
package app.tasks;

import java.io.IOException;

public interface ContinuationFunction {
    Object apply(Task task) throws IOException;
}
