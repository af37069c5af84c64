// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package u;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

import backend.RequestSink;
import scheduling.ResponseSink;
import storage.ResultHolder;

/**
 * The send job; sending records the message in sent.
 */
public final class i_2 {
    public final Context a;
    public final ResultHolder c;
    public final RequestSink d;
    public final ResponseSink f;
    public final List<o.j_2> sent = new ArrayList<>();

    public i_2(Context a, ResultHolder c, RequestSink d, ResponseSink f) {
        this.a = a;
        this.c = c;
        this.d = d;
        this.f = f;
    }

    public void a(o.j_2 message, int attempt) {
        this.sent.add(message);
    }
}
