/*
 * Forwards each system back invocation to the activity's handleBack, which decides what back does
 * inside the web activity.
 */
package app.messaging;

import android.window.OnBackInvokedCallback;

import ru.quameren.elephantgram.web.WebAppActivity;

public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final WebAppActivity activity;

    public BackInvokedHandler(WebAppActivity webAppActivity) {
        this.activity = webAppActivity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        this.activity.handleBack();
    }
}
