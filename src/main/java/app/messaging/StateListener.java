package app.messaging;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Подписчик на смену состояния звонка. Колбэки приходят в главном потоке.
 */
public interface StateListener {
    /**
     * This is called only when the state string actually changes. The same payload object is
     * passed to every listener.
     */
    void onStateChanged(@NonNull String state, @NonNull JSONObject payload);
}
