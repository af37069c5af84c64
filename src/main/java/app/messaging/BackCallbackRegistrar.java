/*
 * Registers a BackInvokedHandler with the platform back dispatcher at default priority, so system
 * back gestures reach it.
 */
package app.messaging;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {
    public static final void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, BackInvokedHandler backInvokedHandler) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedHandler);
    }
}
