/*
 * Receives the result of a JavaScript evaluation and finishes the activity unless the script
 * returned true; a null result or any other value closes it.
 */
package app.messaging;

import android.webkit.ValueCallback;

import ru.quameren.elephantgram.web.WebAppActivity;

public final class JsResultCallback implements ValueCallback {
    public final WebAppActivity activity;

    public JsResultCallback(WebAppActivity webAppActivity) {
        this.activity = webAppActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        if (str != null) {
            // strip the quotes around the JavaScript string result
            int start = 0;
            int end = str.length() - 1;
            // Both loops stop where they meet, so a result made only of quotes becomes an empty
            // string, and the quoted result "true" becomes true.
            while (start <= end && str.charAt(start) == '"') {
                start++;
            }
            while (start <= end && str.charAt(end) == '"') {
                end--;
            }
            if (checks.ArgChecks.areEqual(str.substring(start, end + 1), "true")) {
                return;
            }
        }
        this.activity.finish();
    }
}
