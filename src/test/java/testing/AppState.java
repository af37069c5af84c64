package testing;

import app.messaging.AlertPlayer;
import app.messaging.CallState;
import app.messaging.MessagePreview;
import app.messaging.NotificationHelper;
import app.messaging.WebPrefs;
import push.PushApp;
import push.PushSupport;

/**
 * The app keeps process-wide state in statics, which Robolectric keeps from one test to the next:
 * tests call reset() in @After, so the next test's WebApp starts as on a new process.
 */
public final class AppState {

    private AppState() {
    }

    public static void reset() {
        WebPrefs.instance = null;
        AlertPlayer.instance = null;
        CallState.active = false;
        CallState.ringing = false;
        CallState.state = "none";
        CallState.lastPayload = null;
        CallState.listeners.clear();
        NotificationHelper.activeNotificationIds.clear();
        MessagePreview.groupKeyCache.clear();
        MessagePreview.publicKeyCache.clear();
        PushSupport.fcmReady = false;
        synchronized (PushApp.LOCK) {
            PushApp.INSTANCES.clear();
        }
    }
}
