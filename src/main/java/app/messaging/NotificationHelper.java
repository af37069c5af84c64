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

/**
 * Builds and posts the message and call notifications. Every call notification uses id 200, so a
 * new call replaces the previous one and cancelCallNotification removes it.
 */
public abstract class NotificationHelper {

    // ids of the message notifications posted so far
    public static final ConcurrentHashMap.KeySetView<Integer, Boolean> activeNotificationIds = ConcurrentHashMap.newKeySet();

    public static final PendingIntent buildCallActionIntent(Context context, String str, int i, int i2, int i3) {
        Intent intent = new Intent(context, CallActionReceiver.class);
        intent.setAction(str);
        intent.putExtra("call_id", i);
        intent.putExtra("conversation_id", i2);
        // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, i3, intent, 201326592);
    }

    public static final void cancelCallNotification(Context context) {
        try {
            // Failures while cancelling are ignored.
            new NotificationManagerWrapper(context).manager.cancel(null, 200);
        } catch (Exception unused) {
        }
    }

    /**
     * Returns the cached name for a conversation id. A missing cache, a missing id or unparsable
     * JSON all give the new-message text.
     */
    public static final String getConversationName(Context context, int i) {
        String string;
        String conversationNames = WebPrefs.provider.getWebPrefs(context).prefs.getString("conversation_names", null);
        if (conversationNames == null || StringUtils.isBlank(conversationNames)) {
            return context.getString(R.string.new_message);
        }
        try {
            JSONObject jSONObject = new JSONObject(conversationNames);
            String strOptString = jSONObject.optString(String.valueOf(i));
            if (StringUtils.isBlank(strOptString)) {
                string = context.getString(R.string.new_message);
            } else {
                string = strOptString;
            }
            return string;
        } catch (Exception unused) {
            return context.getString(R.string.new_message);
        }
    }

    public static final void showCallNotification(Context context, int i, String str, String str2, int i2) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 33 posting is attempted without checking whether notifications are enabled.
        if (sdkInt >= 33 ? new NotificationManagerWrapper(context).manager.areNotificationsEnabled() : true) {
            Intent intent = new Intent(context, WebAppActivity.class);
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP
            intent.setFlags(805306368);
            intent.putExtra("open_call", i);
            // Request codes are offset per call: call 7 gets 10007 for opening the app, 20014 for
            // answer and 20015 for decline.
            PendingIntent pendingIntentBuildCallActionIntent2 = PendingIntent.getActivity(context, i + 10000, intent, 201326592);
            NotificationBuilder notificationBuilder = new NotificationBuilder(context, "eg_web_calls");
            notificationBuilder.notification.icon = R.drawable.ic_notification;
            notificationBuilder.contentTitle = NotificationBuilder.limitLength(StringUtils.isBlank(str) ? "ElephantGramm" : str);
            // Any call type other than "video" gets the voice text.
            notificationBuilder.contentText = NotificationBuilder.limitLength(str2.equals("video") ? context.getString(R.string.incoming_video) : context.getString(R.string.incoming_voice));
            notificationBuilder.priority = 2;
            notificationBuilder.category = "call";
            notificationBuilder.contentIntent = pendingIntentBuildCallActionIntent2;
            // ongoing, not auto-cancelled
            notificationBuilder.setFlag(2, true);
            notificationBuilder.setFlag(16, false);
            notificationBuilder.silent = true;
            String answerLabel = context.getString(R.string.answer);
            PendingIntent answerIntent = buildCallActionIntent(context, "elephantgram.web.ANSWER_CALL", i, i2, (i * 2) + 20000);
            notificationBuilder.actions.add(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_call), NotificationBuilder.limitLength(answerLabel), answerIntent).build());
            String declineLabel = context.getString(R.string.decline);
            PendingIntent pendingIntentBuildCallActionIntent = buildCallActionIntent(context, "elephantgram.web.DECLINE_CALL", i, i2, (i * 2) + 20001);
            notificationBuilder.actions.add(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_call_end), NotificationBuilder.limitLength(declineLabel), pendingIntentBuildCallActionIntent).build());
            fullScreen:
            if (WebPrefs.provider.getWebPrefs(context).prefs.getBoolean("fullscreen_call", true)) {
                if (sdkInt >= 34) {
                    try {
                        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                        if (notificationManager == null || !notificationManager.canUseFullScreenIntent()) {
                            break fullScreen;
                        }
                    } catch (Exception unused) {
                        break fullScreen;
                    }
                }
                notificationBuilder.fullScreenIntent = pendingIntentBuildCallActionIntent2;
                // FLAG_HIGH_PRIORITY
                notificationBuilder.setFlag(128, true);
            }
            try {
                // A SecurityException drops the notification without error.
                new NotificationManagerWrapper(context).notify(200, notificationBuilder.build());
            } catch (SecurityException unused2) {
            }
        }
    }

    public static final void showMessageNotification(Context context, String str, String str2, String str3) {
        if (Build.VERSION.SDK_INT >= 33 ? new NotificationManagerWrapper(context).manager.areNotificationsEnabled() : true) {
            ParsedMessageRef parsedMessageRefParseMessageId = ApiUtils.parseMessageId(str3);
            int i;
            // Only a "msg" reference supplies a conversation to open; otherwise the app opens
            // without one.
            if (ArgChecks.areEqual(parsedMessageRefParseMessageId != null ? parsedMessageRefParseMessageId.kind : null, "msg")) {
                i = parsedMessageRefParseMessageId.n;
            } else {
                i = 0;
            }
            // This value is both the notification id and the request code, so notifications with
            // the same value replace one another.
            int priority = ApiUtils.getPriority(parsedMessageRefParseMessageId);
            Intent intent = new Intent(context, WebAppActivity.class);
            intent.setFlags(805306368);
            if (i > 0) {
                intent.putExtra("open_conversation", i);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, priority, intent, 201326592);
            WebPrefs webPrefs = WebPrefs.provider.getWebPrefs(context);
            // Checked before posting; the id is added only after a successful post.
            boolean alreadyPosted = activeNotificationIds.contains(Integer.valueOf(priority));
            NotificationBuilder notificationBuilder = new NotificationBuilder(context, "eg_web_messages");
            notificationBuilder.notification.icon = R.drawable.ic_notification;
            if (StringUtils.isBlank(str)) {
                str = context.getString(R.string.new_message);
            }
            notificationBuilder.contentTitle = NotificationBuilder.limitLength(str);
            notificationBuilder.contentText = NotificationBuilder.limitLength(str2);
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(NotificationBuilder.limitLength(str2));
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.contentIntent = pendingIntent;
            notificationBuilder.setFlag(16, true);
            notificationBuilder.priority = 1;
            notificationBuilder.category = "msg";
            // alert only once when the notification is updated
            notificationBuilder.setFlag(8, alreadyPosted);
            // Sound and vibration default to on.
            if (webPrefs.prefs.getBoolean("message_sound", true)) {
                // DEFAULT_SOUND | DEFAULT_VIBRATE
                notificationBuilder.notification.defaults = 3;
            } else {
                notificationBuilder.silent = true;
            }
            try {
                new NotificationManagerWrapper(context).notify(priority, notificationBuilder.build());
                activeNotificationIds.add(Integer.valueOf(priority));
            } catch (SecurityException unused2) {
            }
        }
    }
}
