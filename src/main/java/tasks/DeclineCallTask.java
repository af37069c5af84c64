/*
 * Runnable that posts a decline for callId to the server, using the given session.
 */
package tasks;

import android.content.Context;

import app.util.ApiUtils;

/** Tells the server that the user declined the call. */
public final class DeclineCallTask implements Runnable {
    public final int callId;
    public final Context context;
    public final String sid;

    public DeclineCallTask(int callId, Context context, String sid) {
        this.callId = callId;
        this.context = context;
        this.sid = sid;
    }

    @Override
    public final void run() {
        // A null body makes postJson send "{}". Its result is dropped, so a failed decline is only
        // logged by ApiUtils.
        ApiUtils.postJson(context, sid, "/api/calls/" + callId + "/decline", null);
    }
}
