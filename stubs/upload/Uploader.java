// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package upload;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

import backend.RequestSink;
import scheduling.ResponseSink;
import storage.ResultHolder;

/**
 * The send job; sending records the message in sent.
 */
public final class Uploader {
    public final Context context;
    public final ResultHolder holder;
    public final RequestSink scheduler;
    public final ResponseSink sink;
    public final List<OutboundMessage> sent = new ArrayList<>();

    public Uploader(Context context, ResultHolder holder, RequestSink scheduler, ResponseSink sink) {
        this.context = context;
        this.holder = holder;
        this.scheduler = scheduler;
        this.sink = sink;
    }

    public void send(OutboundMessage message, int attempt) {
        this.sent.add(message);
    }
}
