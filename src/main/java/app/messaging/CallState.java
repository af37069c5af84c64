package app.messaging;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.task.NotifyTask;

/**
 * Глобальное состояние звонка для нативного UI и подписчики на его смену.
 */
public abstract class CallState {

    public static volatile boolean active = false;
    public static volatile boolean ringing = false;
    public static volatile String state = "none";

    /** Последний собранный payload действия звонка (JSON-строка). */
    @Nullable
    public static volatile String lastPayload;

    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArrayList<StateListener> listeners =
            new CopyOnWriteArrayList<>();

    /** Переход состояния; подписчики уведомляются в главном потоке, только если состояние изменилось. */
    public static void dispatchState(@NonNull String newState, @NonNull JSONObject payload) {
        String prev = state;
        // The new state is stored even when it equals the old one; only the notification is
        // skipped.
        state = newState;
        if (!prev.equals(newState)) {
            // The iterator is a snapshot of the copy-on-write list. Listeners added or removed
            // during the loop do not affect this dispatch.
            for (Iterator<StateListener> it = listeners.iterator(); it.hasNext();) {
                StateListener l = it.next();
                // There is one post per listener, so a listener that throws does not stop the
                // others from being called.
                handler.post(new NotifyTask(l, newState, payload, 1));
            }
        }
    }

    /**
     * Собирает payload действия звонка (action, а также callId и convoId, если они > 0)
     * и сохраняет его строкой в lastPayload.
     */
    public static void buildPayload(@NonNull String action, int callId, int convoId) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", action);
            // Ids of zero or less are left out. For example, ("accept", 5, 0) gives
            // {"action":"accept","callId":5}.
            if (callId > 0) payload.put("callId", callId);
            if (convoId > 0) payload.put("convoId", convoId);
        } catch (JSONException e) {
            // The exception is rethrown as unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
        lastPayload = payload.toString();
    }
}
