// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package v;

import java.util.ArrayList;
import java.util.List;

import scheduling.ResponseSink;
import storage.ResultHolder;

/**
 * An in-memory store of pending messages that runs sections until it is closed.
 */
public final class i_2 implements ResponseSink, ResultHolder {
    public final List<o.j_2> pending = new ArrayList<>();
    public final List<o.j_2> delivered = new ArrayList<>();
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
    public void u(Section section) throws w.a_2 {
        if (this.closed) {
            throw new w.a_2();
        }
        section.run();
    }

    public void close() {
        this.closed = true;
    }

    /**
     * Drops the delivered messages from pending.
     */
    public void cleanUp() {
        this.pending.removeAll(this.delivered);
        this.delivered.clear();
    }
}
