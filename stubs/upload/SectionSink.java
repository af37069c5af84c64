// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package upload;

import scheduling.ResponseSink;
import storage.ResultHolder;

/**
 * Runs sections until it is closed; it keeps no results of its own.
 */
public final class SectionSink implements ResponseSink, ResultHolder {
    public boolean closed;

    /**
     * A section the sink runs.
     */
    public interface Section {
        void run();
    }

    /**
     * Runs the section, or throws when the store is closed.
     */
    public void runSection(Section section) throws SinkClosedException {
        if (this.closed) {
            throw new SinkClosedException();
        }
        section.run();
    }

    public void close() {
        this.closed = true;
    }

    /**
     * Nothing is kept, so there is nothing to clean up.
     */
    public void cleanUp() {
    }
}
