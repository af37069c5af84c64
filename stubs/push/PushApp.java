// Stand-in for the push SDK (not served in a form that runs here): the initialised SDK instances
// and the device's push token, which this stand-in makes on initialisation.
package push;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.tasks.Task;

public final class PushApp {
    public static final Object LOCK = new Object();
    public static final Map<String, PushApp> INSTANCES = new HashMap<>();

    public final Context context;
    public final PushOptions options;
    public final Task token = new Task();

    private PushApp(Context context, PushOptions options) {
        this.context = context;
        this.options = options;
    }

    public static PushApp initialize(Context context, PushOptions options) {
        PushApp app = new PushApp(context.getApplicationContext(), options);
        synchronized (LOCK) {
            INSTANCES.put("[DEFAULT]", app);
        }
        app.token.setResult(options.senderId + ":" + UUID.randomUUID());
        return app;
    }

    /** The device's token; fails when the SDK was not initialised. */
    public static Task getToken() {
        PushApp app;
        synchronized (LOCK) {
            app = INSTANCES.get("[DEFAULT]");
        }
        if (app != null) return app.token;
        Task failed = new Task();
        failed.setException(new IllegalStateException("push SDK is not initialised"));
        return failed;
    }
}
