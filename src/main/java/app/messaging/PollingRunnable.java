/*
 * Polls the activity's cookies for a session id and reschedules itself until the activity is
 * destroyed.
 */
package app.messaging;

import ru.quameren.elephantgram.web.WebAppActivity;

/** Периодически перезапускает себя через handler, пока активность не уничтожена. */
public final class PollingRunnable implements Runnable {
    public final WebAppActivity activity;
    public PollingRunnable(WebAppActivity activity) { this.activity = activity; }
    @Override public void run() {
        if (activity.destroyed) return;
        activity.loadSidFromCookies();
        // The delay is 3000 ms while CallState.active is set, else 30000 ms, and the flag is read
        // again on each run.
        activity.handler.postDelayed(this, CallState.active ? 3000L : 30000L);
    }
}
