package app.messaging;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {
    public static final void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, BackInvokedHandler backInvokedHandler) {
        // Priority 0 is the default priority for back callbacks.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, backInvokedHandler);
    }
}
