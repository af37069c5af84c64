// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package upload;

import storage.ResultHolder;

/**
 * A section; kind 5 cleans the holder up.
 */
public final class CleanUpSection implements SectionSink.Section {
    public final int kind;
    public final ResultHolder holder;

    public CleanUpSection(int kind, ResultHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }

    public void run() {
        if (this.kind == 5) {
            this.holder.cleanUp();
        }
    }
}
