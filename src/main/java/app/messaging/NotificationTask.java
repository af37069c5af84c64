/*
 * A Runnable with two jobs chosen by kind; the generic fields mean different things for each. Kind
 * 0 turns a socket message into a message notification: it builds a preview text, falls back to
 * the new-message string, and posts under the tag msg-<conversation id>. Kind 1 runs one send
 * attempt for an outbound message. It runs a clean-up section, then sends directly when a network
 * is connected, or hands the message back through the sink otherwise. A closed sink reschedules
 * the message, and the completion callback always runs.
 */
package app.messaging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import ru.quameren.elephantgram.web.KeepAliveService;
import ru.quameren.elephantgram.web.R;
import scheduling.ResponseSink;
import storage.ResultHolder;
import upload.CleanUpSection;
import upload.HandBackSection;
import upload.OutboundMessage;
import upload.SectionSink;
import upload.SinkClosedException;
import upload.Uploader;

public final class NotificationTask implements Runnable {
    /**
     * For kind 1 this holds the attempt number, not a conversation id.
     */
    public final int conversationId;
    /**
     * Holds the conversation title for kind 0 and the completion callback for kind 1.
     */
    public final Object extra;
    public final int kind;
    public final Object payload;
    public final Object primary;

    /**
     * Kind 0 takes the service, the message JSON, the conversation title and the conversation id.
     */
    public NotificationTask(KeepAliveService keepAliveService, JSONObject jSONObject, String str, int i) {
        this.kind = 0;
        this.primary = keepAliveService;
        this.payload = jSONObject;
        this.extra = str;
        this.conversationId = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                KeepAliveService keepAliveService = (KeepAliveService) this.primary;
                JSONObject jSONObject = (JSONObject) this.payload;
                String str = (String) this.extra;
                int i = this.conversationId;
                String strBuildPreviewText = MessagePreview.buildPreviewText(keepAliveService, jSONObject);
                if (strBuildPreviewText == null) {
                    strBuildPreviewText = keepAliveService.getString(R.string.new_message);
                }
                NotificationHelper.showMessageNotification(keepAliveService, str, strBuildPreviewText, "msg-" + i);
                break;
            default:
                Uploader sendJob = (Uploader) this.primary;
                OutboundMessage outboundMessage = (OutboundMessage) this.payload;
                int attempt = this.conversationId;
                Runnable runnable = (Runnable) this.extra;
                ResponseSink responseSink = sendJob.sink;
                try {
                    ResultHolder holder = sendJob.holder;
                    ((SectionSink) responseSink).runSection(new CleanUpSection(5, holder));
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) sendJob.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        ((SectionSink) responseSink).runSection(new HandBackSection(sendJob, outboundMessage, attempt));
                    } else {
                        sendJob.send(outboundMessage, attempt);
                    }
                } catch (SinkClosedException unused) {
                    // A SinkClosedException from any step in the try retries the same message with
                    // the next attempt number.
                    sendJob.scheduler.schedule(outboundMessage, attempt + 1, false);
                } finally {
                    // Runs whether the attempt sent, handed back, was rescheduled or threw, so the
                    // caller's completion always runs.
                    runnable.run();
                }
                break;
        }
    }

    /**
     * Kind 1 takes the uploader, the message, the attempt number and a callback run when the
     * attempt ends.
     */
    public NotificationTask(Uploader sendJob, OutboundMessage outboundMessage, int attempt, Runnable runnable) {
        this.kind = 1;
        this.primary = sendJob;
        this.payload = outboundMessage;
        this.conversationId = attempt;
        this.extra = runnable;
    }
}
