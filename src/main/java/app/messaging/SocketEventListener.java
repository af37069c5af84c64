/*
 * One listener class serves three socket events, chosen by kind. Kind 0 handles a new message:
 * unless a call is active or the sender is the stored current user, it resolves the conversation
 * title and posts the notification from a new thread. Kind 1 handles an incoming call: it records
 * the call id on the service and, when no call is active, starts the alert and shows the call
 * notification. Any other kind ends a call. It clears the call id, stops ringing, cancels the call
 * notification, and reports state none once the alert player is no longer active.
 */
package app.messaging;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

import text.StringUtils;

import ru.quameren.elephantgram.web.KeepAliveService;

public final class SocketEventListener implements Emitter.Listener {
    public final int kind;
    public final KeepAliveService service;

    public SocketEventListener(KeepAliveService keepAliveService, int i) {
        this.kind = i;
        this.service = keepAliveService;
    }

    @Override // io.socket.emitter.Emitter.Listener
    public final void call(Object[] objArr) {
        switch (this.kind) {
            case 0:
                KeepAliveService keepAliveService = this.service;
                Object obj = objArr.length == 0 ? null : objArr[0];
                JSONObject jSONObject = obj instanceof JSONObject ? (JSONObject) obj : null;
                // A missing event object, or an ongoing call, suppresses message notifications
                // entirely.
                if (!(jSONObject == null || CallState.active)) {
                    JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("message");
                    if (jSONObjectOptJSONObject == null) {
                        break;
                    }
                    int iOptInt = jSONObjectOptJSONObject.optInt("sender_id", 0);
                    // messages sent by the current user get no notification
                    if (iOptInt <= 0 || iOptInt != WebPrefs.provider.getWebPrefs(keepAliveService).prefs.getInt("my_user_id", 0)) {
                        int iOptInt2 = jSONObject.optInt("conversationId", 0);
                        // The title is read on this thread; building the preview and posting run
                        // on the new thread.
                        new Thread(new NotificationTask(keepAliveService, jSONObjectOptJSONObject, NotificationHelper.getConversationName(keepAliveService, iOptInt2), iOptInt2)).start();
                        break;
                    }
                }
                break;
            case 1:
                KeepAliveService keepAliveService2 = this.service;
                Object obj2 = objArr.length == 0 ? null : objArr[0];
                JSONObject jSONObject2 = obj2 instanceof JSONObject ? (JSONObject) obj2 : null;
                if (jSONObject2 == null) {
                    break;
                }
                int iOptInt3 = jSONObject2.optInt("callId", 0);
                if (iOptInt3 > 0) {
                    String strOptString = jSONObject2.optString("callerName");
                    String str = strOptString;
                    if (StringUtils.isBlank(str)) {
                        // A blank caller name falls back to the cached conversation title, which
                        // itself falls back to the new-message string.
                        str = NotificationHelper.getConversationName(keepAliveService2, jSONObject2.optInt("conversationId", 0));
                    }
                    String strOptString2 = jSONObject2.optString("callType", "voice");
                    // Set even during an active call, so the latest call id is kept although no
                    // alert is raised.
                    keepAliveService2.lastCallId = iOptInt3;
                    if (!CallState.active) {
                        AlertPlayer.provider.getAlertPlayer(keepAliveService2).startAlerting();
                        NotificationHelper.showCallNotification(keepAliveService2, iOptInt3, str, strOptString2, jSONObject2.optInt("conversationId", 0));
                        break;
                    }
                }
                break;
            default:
                KeepAliveService keepAliveService3 = this.service;
                keepAliveService3.lastCallId = 0;
                keepAliveService3.stopRinging();
                NotificationHelper.cancelCallNotification(keepAliveService3);
                if (!AlertPlayer.provider.getAlertPlayer(keepAliveService3).active) {
                    CallState.dispatchState("none", null);
                }
                break;
        }
    }
}
