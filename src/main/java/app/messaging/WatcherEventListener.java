/*
 * Logs watcher socket events: kind 0 logs a connection error with its first argument, and any
 * other kind logs a disconnect.
 */
package app.messaging;

import android.util.Log;

import io.socket.emitter.Emitter;

public final class WatcherEventListener implements Emitter.Listener {

    public final int kind;

    public WatcherEventListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void call(Object[] args) {
        switch (kind) {
            case 0:
                Log.d("EGWeb",
                    "watcher: ошибка подключения "
                        + String.valueOf(args.length == 0 ? null : args[0]));
                break;
            default:
                Log.d("EGWeb", "watcher отключён");
        }
    }
}
