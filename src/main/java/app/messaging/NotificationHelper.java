/*
 * Builds and posts the app's two kinds of notification. Incoming calls get one ongoing
 * notification under the fixed id 200, and messages get notifications whose ids come from the
 * message tag. Conversation titles are read from the conversation_names JSON in web preferences,
 * with the new-message string as fallback. Call notifications carry answer and decline broadcast
 * actions and may use a full-screen intent, while message notifications open the conversation. On
 * API 33 and above both show methods skip posting when notifications are disabled, and both ignore
 * a SecurityException from posting.
 */
package app.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import checks.ArgChecks;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.util.ApiUtils;
import notification.NotificationBuilder;
import notification.NotificationManagerWrapper;
import ru.quameren.elephantgram.web.CallActionReceiver;
import ru.quameren.elephantgram.web.R;
import ru.quameren.elephantgram.web.WebAppActivity;
import text.StringUtils;

public abstract class NotificationHelper {

    // ids of the message notifications posted so far
    public static final ConcurrentHashMap.KeySetView<Integer, Boolean> activeNotificationIds = ConcurrentHashMap.newKeySet();

    /**
     * Broadcasts to CallActionReceiver with the call and conversation ids as extras.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
     * FLAG_IMMUTABLE keeps the receiving side from changing them.
     */
    public static final PendingIntent buildCallActionIntent(Context context, String action, int callId, int conversationId, int requestCode) {
        Intent intent = new Intent(context, CallActionReceiver.class);
        intent.setAction(action);
        intent.putExtra(CallActionReceiver.EXTRA_CALL_ID, callId);
        intent.putExtra(CallActionReceiver.EXTRA_CONV_ID, conversationId);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels the untagged notification with id 200, the one showCallNotification posts; any
     * failure is ignored.
     */
    public static final void cancelCallNotification(Context context) {
        try {
            new NotificationManagerWrapper(context).manager.cancel(null, 200);
        } catch (Exception unused) {
        }
    }

    /**
     * Looks the id up in the stored JSON map. A missing map, unparsable JSON, or a missing or
     * blank entry all give the new-message string. For example, with {"7":"Team"} stored, id 7
     * gives Team and id 8 gives the fallback.
     */
    public static final String getConversationName(Context context, int conversationId) {
        String name;
        String conversationNames = WebPrefs.provider.getWebPrefs(context).prefs.getString("conversation_names", null);
        if (conversationNames == null || StringUtils.isBlank(conversationNames)) {
            return context.getString(R.string.new_message);
        }
        try {
            JSONObject names = new JSONObject(conversationNames);
            String cached = names.optString(String.valueOf(conversationId));
            if (StringUtils.isBlank(cached)) {
                name = context.getString(R.string.new_message);
            } else {
                name = cached;
            }
            return name;
        } catch (Exception unused) {
            return context.getString(R.string.new_message);
        }
    }

    public static final void showCallNotification(Context context, int callId, String callerName, String callType, int conversationId) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 33 the enabled check is skipped and posting is always attempted.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU ? new NotificationManagerWrapper(context).manager.areNotificationsEnabled() : true) {
            Intent intent = new Intent(context, WebAppActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("open_call", callId);
            // Uses request code callId + 10000, so call 5 uses 10005. The same intent serves as
            // both the content intent and the full-screen intent.
            PendingIntent openIntent = PendingIntent.getActivity(context, callId + 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationBuilder notificationBuilder = new NotificationBuilder(context, "eg_web_calls");
            notificationBuilder.notification.icon = R.drawable.ic_notification;
            notificationBuilder.contentTitle = NotificationBuilder.limitLength(StringUtils.isBlank(callerName) ? "ElephantGramm" : callerName);
            notificationBuilder.contentText = NotificationBuilder.limitLength(callType.equals("video") ? context.getString(R.string.incoming_video) : context.getString(R.string.incoming_voice));
            notificationBuilder.priority = Notification.PRIORITY_MAX;
            notificationBuilder.category = "call";
            notificationBuilder.contentIntent = openIntent;
            notificationBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
            notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
            // The notification itself makes no sound; ringing comes from the alert player, which
            // the socket listener starts before calling this.
            notificationBuilder.silent = true;
            String answerLabel = context.getString(R.string.answer);
            // Answer uses request code 2*callId + 20000 and decline uses + 20001, so codes never
            // collide within a call or between calls. For example, call 5 gets 20010 and 20011,
            // and call 6 starts at 20012.
            PendingIntent answerIntent = buildCallActionIntent(context, CallActionReceiver.ACTION_ANSWER, callId, conversationId, (callId * 2) + 20000);
            notificationBuilder.actions.add(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_call), NotificationBuilder.limitLength(answerLabel), answerIntent).build());
            String declineLabel = context.getString(R.string.decline);
            PendingIntent declineIntent = buildCallActionIntent(context, CallActionReceiver.ACTION_DECLINE, callId, conversationId, (callId * 2) + 20001);
            notificationBuilder.actions.add(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_call_end), NotificationBuilder.limitLength(declineLabel), declineIntent).build());
            // The labeled block lets the API 34 check leave without setting the full-screen
            // intent. The user setting defaults to on.
            fullScreen:
            if (WebPrefs.provider.getWebPrefs(context).prefs.getBoolean("fullscreen_call", true)) {
                if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    try {
                        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                        // On API 34 and above the full-screen intent is set only when the system
                        // allows it. A missing manager or any exception leaves a normal
                        // notification.
                        if (notificationManager == null || !notificationManager.canUseFullScreenIntent()) {
                            break fullScreen;
                        }
                    } catch (Exception unused) {
                        break fullScreen;
                    }
                }
                notificationBuilder.fullScreenIntent = openIntent;
                notificationBuilder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
            }
            try {
                // The id is 200 every time, so a new call replaces the previous call notification.
                new NotificationManagerWrapper(context).notify(200, notificationBuilder.build());
            } catch (SecurityException unused2) {
            }
        }
    }

    public static final void showMessageNotification(Context context, String title, String text, String tag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new NotificationManagerWrapper(context).manager.areNotificationsEnabled() : true) {
            // The tag, built as msg-<id> by NotificationTask, is parsed by ApiUtils. Only a ref of
            // kind msg supplies a conversation id to open; otherwise the activity opens with no
            // conversation.
            ParsedMessageRef ref = ApiUtils.parseMessageId(tag);
            int conversationId;
            if (ArgChecks.areEqual(ref != null ? ref.kind : null, "msg")) {
                conversationId = ref.id;
            } else {
                conversationId = 0;
            }
            // The notification id is also the PendingIntent request code, so tap intents for
            // different notification ids stay separate.
            int notificationId = ApiUtils.notificationId(ref);
            Intent intent = new Intent(context, WebAppActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (conversationId > 0) {
                intent.putExtra("open_conversation", conversationId);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            WebPrefs webPrefs = WebPrefs.provider.getWebPrefs(context);
            // Read before posting. True means this id was posted earlier, so the update below does
            // not sound or vibrate again.
            boolean alreadyPosted = activeNotificationIds.contains(notificationId);
            NotificationBuilder notificationBuilder = new NotificationBuilder(context, "eg_web_messages");
            notificationBuilder.notification.icon = R.drawable.ic_notification;
            if (StringUtils.isBlank(title)) {
                title = context.getString(R.string.new_message);
            }
            notificationBuilder.contentTitle = NotificationBuilder.limitLength(title);
            notificationBuilder.contentText = NotificationBuilder.limitLength(text);
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(NotificationBuilder.limitLength(text));
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.contentIntent = pendingIntent;
            notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            notificationBuilder.priority = Notification.PRIORITY_HIGH;
            notificationBuilder.category = "msg";
            // alert only once when the notification is updated
            notificationBuilder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, alreadyPosted);
            // The sound setting defaults to on. When it is off, the notification is marked silent
            // instead of using the default sound and vibration.
            if (webPrefs.prefs.getBoolean("message_sound", true)) {
                notificationBuilder.notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            } else {
                notificationBuilder.silent = true;
            }
            try {
                new NotificationManagerWrapper(context).notify(notificationId, notificationBuilder.build());
                // Recorded only after notify returns; if posting throws SecurityException, the id
                // stays out of the set.
                activeNotificationIds.add(notificationId);
            } catch (SecurityException unused2) {
            }
        }
    }
}
