package app.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.util.ApiUtils;
import ru.quameren.elephantgram.web.CallActionReceiver;
import ru.quameren.elephantgram.web.R;
import ru.quameren.elephantgram.web.WebAppActivity;

/**
 * Builds and posts the message and call notifications. Every call notification uses id 200, so a
 * new call replaces the previous one and cancelCallNotification removes it.
 */
public abstract class NotificationHelper {

    // ids of the message notifications posted so far
    public static final ConcurrentHashMap.KeySetView<Integer, Boolean> activeNotificationIds = ConcurrentHashMap.newKeySet();

    public static final PendingIntent buildCallActionIntent(Context context, String str, int i, int i2, int i3) {
        Intent intent = new Intent(context, (Class<?>) CallActionReceiver.class);
        intent.setAction(str);
        intent.putExtra("call_id", i);
        intent.putExtra("conversation_id", i2);
        // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
        PendingIntent broadcast = PendingIntent.getBroadcast(context, i3, intent, 201326592);
        return broadcast;
    }

    public static final void cancelCallNotification(Context context) {
        try {
            // Failures while cancelling are ignored.
            new e.p_2(context).b.cancel(null, 200);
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
        if (conversationNames == null || d2.j_2.K(conversationNames)) {
            String string2 = context.getString(R.string.new_message);
            return string2;
        }
        try {
            JSONObject jSONObject = new JSONObject(conversationNames);
            String strOptString = jSONObject.optString(String.valueOf(i));
            if (d2.j_2.K(strOptString)) {
                string = context.getString(R.string.new_message);
            } else {
                string = strOptString;
            }
            return string;
        } catch (Exception unused) {
            String string3 = context.getString(R.string.new_message);
            return string3;
        }
    }

    public static final void showCallNotification(Context context, int i, String str, String str2, int i2) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 33 posting is attempted without checking whether notifications are enabled.
        if (sdkInt >= 33 ? new e.p_2(context).b.areNotificationsEnabled() : true) {
            Intent intent = new Intent(context, (Class<?>) WebAppActivity.class);
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP
            intent.setFlags(805306368);
            intent.putExtra("open_call", i);
            // Request codes are offset per call: call 7 gets 10007 for opening the app, 20014 for
            // answer and 20015 for decline.
            PendingIntent pendingIntentBuildCallActionIntent2 = PendingIntent.getActivity(context, i + 10000, intent, 201326592);
            e.g_2 notificationBuilder = new e.g_2(context, "eg_web_calls");
            notificationBuilder.u.icon = R.drawable.ic_notification;
            notificationBuilder.e_3 = e.g_2.b(d2.j_2.K(str) ? "ElephantGramm" : str);
            // Any call type other than "video" gets the voice text.
            notificationBuilder.f = e.g_2.b(str2.equals("video") ? context.getString(R.string.incoming_video) : context.getString(R.string.incoming_voice));
            notificationBuilder.k = 2;
            notificationBuilder.o = "call";
            notificationBuilder.g = pendingIntentBuildCallActionIntent2;
            // ongoing, not auto-cancelled
            notificationBuilder.c(2, true);
            notificationBuilder.c(16, false);
            notificationBuilder.v = true;
            String answerLabel = context.getString(R.string.answer);
            PendingIntent answerIntent = buildCallActionIntent(context, "elephantgram.web.ANSWER_CALL", i, i2, (i * 2) + 20000);
            notificationBuilder.b.add(new e.a_2(IconCompat.a(R.drawable.ic_call), e.g_2.b(answerLabel), answerIntent, new Bundle(), null, null, true, true));
            String declineLabel = context.getString(R.string.decline);
            PendingIntent pendingIntentBuildCallActionIntent = buildCallActionIntent(context, "elephantgram.web.DECLINE_CALL", i, i2, (i * 2) + 20001);
            notificationBuilder.b.add(new e.a_2(IconCompat.a(R.drawable.ic_call_end), e.g_2.b(declineLabel), pendingIntentBuildCallActionIntent, new Bundle(), null, null, true, true));
            fullScreen:
            if (WebPrefs.provider.getWebPrefs(context).prefs.getBoolean("fullscreen_call", true)) {
                if (sdkInt >= 34) {
                    try {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
                        if (notificationManager == null || !notificationManager.canUseFullScreenIntent()) {
                            break fullScreen;
                        }
                    } catch (Exception unused) {
                        break fullScreen;
                    }
                }
                notificationBuilder.h = pendingIntentBuildCallActionIntent2;
                // FLAG_HIGH_PRIORITY
                notificationBuilder.c(128, true);
            }
            try {
                // A SecurityException drops the notification without error.
                new e.p_2(context).a(200, notificationBuilder.a());
            } catch (SecurityException unused2) {
            }
        }
    }

    public static final void showMessageNotification(Context context, String str, String str2, String str3) {
        if (Build.VERSION.SDK_INT >= 33 ? new e.p_2(context).b.areNotificationsEnabled() : true) {
            ParsedMessageRef parsedMessageRefParseMessageId = ApiUtils.parseMessageId(str3);
            int i;
            // Only a "msg" reference supplies a conversation to open; otherwise the app opens
            // without one.
            if (b2.a_2.a(parsedMessageRefParseMessageId != null ? parsedMessageRefParseMessageId.kind : null, "msg")) {
                i = parsedMessageRefParseMessageId.n;
            } else {
                i = 0;
            }
            // This value is both the notification id and the request code, so notifications with
            // the same value replace one another.
            int priority = ApiUtils.getPriority(parsedMessageRefParseMessageId);
            Intent intent = new Intent(context, (Class<?>) WebAppActivity.class);
            intent.setFlags(805306368);
            if (i > 0) {
                intent.putExtra("open_conversation", i);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, priority, intent, 201326592);
            WebPrefs webPrefs = WebPrefs.provider.getWebPrefs(context);
            // Checked before posting; the id is added only after a successful post.
            boolean alreadyPosted = activeNotificationIds.contains(Integer.valueOf(priority));
            e.g_2 notificationBuilder = new e.g_2(context, "eg_web_messages");
            notificationBuilder.u.icon = R.drawable.ic_notification;
            if (d2.j_2.K(str)) {
                str = context.getString(R.string.new_message);
            }
            notificationBuilder.e_3 = e.g_2.b(str);
            notificationBuilder.f = e.g_2.b(str2);
            e.e_2 bigTextStyle = new e.e_2();
            bigTextStyle.b = e.g_2.b(str2);
            notificationBuilder.e(bigTextStyle);
            notificationBuilder.g = pendingIntent;
            notificationBuilder.c(16, true);
            notificationBuilder.k = 1;
            notificationBuilder.o = "msg";
            // alert only once when the notification is updated
            notificationBuilder.c(8, alreadyPosted);
            // Sound and vibration default to on.
            if (webPrefs.prefs.getBoolean("message_sound", true)) {
                // DEFAULT_SOUND | DEFAULT_VIBRATE
                notificationBuilder.u.defaults = 3;
            } else {
                notificationBuilder.v = true;
            }
            try {
                new e.p_2(context).a(priority, notificationBuilder.a());
                activeNotificationIds.add(Integer.valueOf(priority));
            } catch (SecurityException unused2) {
            }
        }
    }
}
