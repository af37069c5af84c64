/*
 * Keeps the activity's root view holding the screen on while the call state is active, incoming or
 * outgoing, and clears it for any other state.
 */
package app.messaging;

import android.view.View;

import org.json.JSONObject;

import ru.quameren.elephantgram.web.WebAppActivity;

public final class CallScreenListener implements StateListener {
    public final WebAppActivity activity;

    public CallScreenListener(WebAppActivity webAppActivity) {
        this.activity = webAppActivity;
    }

    @Override // app.messaging.StateListener
    public final void onStateChanged(String str, JSONObject jSONObject) {
        View view = this.activity.rootLayout;
        view.setKeepScreenOn(str.equals("active") || str.equals("incoming") || str.equals("outgoing"));
    }
}
