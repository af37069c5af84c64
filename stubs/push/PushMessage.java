// Stand-in for the push SDK (not served in a form that runs here): one delivered push.
package push;

import android.os.Bundle;

import androidx.collection.SimpleArrayMap;

public final class PushMessage {
    public final Bundle bundle;
    /** The push's data part; built by the receiving service when first read. */
    public SimpleArrayMap data;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
