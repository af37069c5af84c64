package app.task;

import org.json.JSONObject;

import app.messaging.StateListener;

/** Runs one listener call on the main thread; kind 1 passes a call state change. */
public final class NotifyTask implements Runnable {
    public final StateListener listener;
    public final String state;
    public final JSONObject payload;
    public final int kind;

    public NotifyTask(StateListener listener, String state, JSONObject payload, int kind) {
        this.listener = listener;
        this.state = state;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            listener.onStateChanged(state, payload);
        }
    }
}
