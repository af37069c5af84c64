// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package m;

import storage.ResultHolder;

/**
 * A section; kind 5 cleans the holder up.
 */
public final class b_2 implements v.i_2.Section {
    public final int kind;
    public final ResultHolder holder;

    public b_2(int kind, ResultHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }

    public void run() {
        if (this.kind == 5) {
            this.holder.cleanUp();
        }
    }
}
