/*
 * Reacts to a watcher connect event by starting ConversationSyncTask threads. It starts one with
 * argument 1 unless CallState.active shows a call in progress. It starts another with argument 0
 * when no positive my_user_id is stored, so both can run at once.
 */
package app.messaging;

import android.util.Log;

import io.socket.emitter.Emitter;

import ru.quameren.elephantgram.web.KeepAliveService;

public final class WatcherConnectListener implements Emitter.Listener {

    public final KeepAliveService service;
    public final String sid;

    public WatcherConnectListener(KeepAliveService service, String sid) {
        this.service = service;
        this.sid = sid;
    }

    @Override
    public final void call(Object[] args) {
        final KeepAliveService self = service;
        Log.d("EGWeb", "watcher подключён");
        final boolean inCall = CallState.active;
        if (!inCall) {
            new Thread(new ConversationSyncTask(self, sid, 1)).start();
        }
        // A missing key reads as 0, which counts as unset.
        int myId = WebPrefs.provider.getWebPrefs(self)
            .prefs.getInt("my_user_id", 0);
        if (myId <= 0) {
            new Thread(new ConversationSyncTask(self, sid, 0)).start();
        }
    }
}
