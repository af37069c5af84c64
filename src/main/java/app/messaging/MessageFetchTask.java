/*
 * Loads one message by id and, if a preview can be built from it, shows a notification with that
 * text. run needs a stored sid and a positive id. It fetches "/api/messages/<id>", takes the
 * "message" object and hands it to MessagePreview.
 */
package app.messaging;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import app.util.ApiUtils;
import ru.quameren.elephantgram.web.EgMessagingService;

/** Догружает сообщение по id и показывает уведомление с его превью. */
public final class MessageFetchTask implements Runnable {

    public final int messageId;
    @NonNull
    public final String tag;
    public final int notifyId;
    @NonNull
    public final EgMessagingService service;

    public MessageFetchTask(@NonNull EgMessagingService service, int messageId,
                            @NonNull String tag, int notifyId) {
        this.service = service;
        this.messageId = messageId;
        this.tag = tag;
        this.notifyId = notifyId;
    }

    @Override
    public final void run() {
        String text = null;
        String sid = WebPrefs.provider.getWebPrefs(service).getRawSid();
        if (sid != null && messageId > 0) {
            JSONObject res = ApiUtils.getJson(service, sid,
                "/api/messages/" + messageId);
            JSONObject message = res != null ? res.optJSONObject("message") : null;
            if (message != null) {
                text = MessagePreview.buildPreviewText(service, message);
            }
        }
        // A missing sid, a non-positive id, a null response or no "message" object all end here
        // with nothing shown.
        if (text == null) return;
        // The last argument is built from notifyId, for example 7 gives "msg-7".
        NotificationHelper.showMessageNotification(service, tag, text, "msg-" + notifyId);
    }
}
