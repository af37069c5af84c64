/*
 * Receives Firebase data pushes and shows a call or message notification straight from the
 * payload. It then starts KeepAliveService when the service preference is on and a session is
 * stored. The "call" and "message" types are skipped while CallState.active is true;
 * NativeBridge.setWebAlive sets that flag from the page. The "call_end" type always removes the
 * call notification. The filtered data map is cached back into the PushMessage, so later reads
 * reuse it.
 */
package ru.quameren.elephantgram.web;

import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.messaging.AlertPlayer;
import app.messaging.CallState;
import app.messaging.MessageFetchTask;
import app.messaging.NotificationHelper;
import app.messaging.ServiceProvider;
import app.messaging.WebPrefs;

import push.PushMessage;

import text.StringUtils;

import push.PushSupport;

/**
 * FCM-сервис. При data-пуше с типом call/message показывает уведомление прямо
 * из payload (без ожидания разворачивания foreground-службы) и поднимает
 * KeepAliveService.
 */
public final class EgMessagingService extends FirebaseMessagingService {
    /**
     * Fallback when an id is missing or cannot be parsed. Real ids must be above it.
     */
    public static final int NO_ID = 0;

    @Override
    public void onMessageReceived(PushMessage msg) {
        ServiceProvider provider = AlertPlayer.provider;
        if (msg.data == null) {
            // Собираем data-часть пуша без служебных ключей FCM.
            BaseBundle bundle = msg.bundle;
            ArrayMap map = new ArrayMap(0);
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Only String values are kept, and values of any other type are dropped along with
                // the FCM service keys.
                if (value instanceof String) {
                    String text = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        map.put(key, text);
                    }
                }
            }
            msg.data = map;
        }
        SimpleArrayMap data = msg.data;
        // A missing type matches no case, but execution still reaches the service start below.
        String type = (String) data.get("type");

        if (type != null) switch (type) {
            case "call": {
                if (CallState.active) break;
                String rawCallId = (String) data.get("callId");
                Integer parsedCallId = rawCallId != null
                        ? StringUtils.toIntOrNull(rawCallId) : null;
                // For example, callId "17" gives 17, while "abc" or an absent key gives NO_ID, so
                // no notification or ringtone follows.
                int callId = parsedCallId != null ? parsedCallId : NO_ID;

                if (callId > NO_ID) {
                    String rawConvId = (String) data.get("conversationId");
                    Integer parsedConvId = rawConvId != null
                            ? StringUtils.toIntOrNull(rawConvId) : null;
                    int convId = parsedConvId != null ? parsedConvId : NO_ID;
                    String callerName = (String) data.get("callerName");
                    if (callerName == null) callerName = "";
                    // A missing or blank callerName falls back to the cached conversation name for
                    // convId, which may be 0.
                    if (StringUtils.isBlank(callerName)) {
                        callerName = NotificationHelper.getConversationName(this, convId);
                    }
                    String callType = (String) data.get("callType");
                    String type2 = callType != null ? callType : "voice";

                    // Показываем уведомление прямо из payload — не ждём
                    // разворачивания foreground-службы.
                    NotificationHelper.showCallNotification(this, callId, callerName, type2, convId);
                    provider.getAlertPlayer(this).startAlerting();
                }
                break;
            }
            case "call_end": {
                // Прячем уведомление о входящем звонке; рингтон глушим здесь,
                // только если web-слой сейчас не жив.
                NotificationHelper.cancelCallNotification(this);
                AlertPlayer player = provider.getAlertPlayer(this);
                // stopAlerting is called only when a ringtone object exists and the page is not
                // alive.
                if (player.ringtone != null && !CallState.active) {
                    player.stopAlerting();
                }
                break;
            }
            case "message": {
                if (CallState.active) break;
                String rawConvId = (String) data.get("conversationId");
                Integer parsedConvId = rawConvId != null
                        ? StringUtils.toIntOrNull(rawConvId) : null;
                int convId = parsedConvId != null ? parsedConvId : NO_ID;
                String title = NotificationHelper.getConversationName(this, convId);
                String body = getString(R.string.new_message);
                // The tag is built from convId, so every message of one conversation uses the same
                // tag. For example, conversation 7 gives "msg-7", and an unparsed id gives
                // "msg-0".
                NotificationHelper.showMessageNotification(this, title, body, "msg-" + convId);

                String rawMsgId = (String) data.get("messageId");
                Integer parsedMsgId = rawMsgId != null
                        ? StringUtils.toIntOrNull(rawMsgId) : null;
                int msgId = parsedMsgId != null ? parsedMsgId : NO_ID;
                if (msgId > NO_ID) {
                    // Only a positive messageId starts the fetch on its own thread. The generic
                    // notification above is already shown either way.
                    new Thread(new MessageFetchTask(this, msgId, title, convId)).start();
                }
                break;
            }
            default:
                break;
        }
        // The service is started for every push, including unknown types, but only while it is
        // enabled and a session is stored: otherwise it would stop without going foreground. If
        // startForegroundService throws, the error is logged and the push still counts as handled.
        WebPrefs prefs = WebPrefs.provider.getWebPrefs(this);
        String sid = prefs.getRawSid();
        if (!prefs.prefs.getBoolean("service_enabled", false) || sid == null || StringUtils.isBlank(sid)) return;
        Intent start = new Intent(this, KeepAliveService.class)
                .setAction("elephantgram.web.START");
        try {
            startForegroundService(start);
        } catch (Exception e) {
            Log.e("EGWeb", "не удалось запустить службу", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("EGWeb", "FCM: новый токен — перерегистрируем");
        // Firebase calls this when it issues a new token, and registration is delegated to
        // PushSupport.
        PushSupport.registerPushToken(this);
    }
}
