package runtime;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;

/**
 * Runs each command on the main thread.
 */
public final class MainHandler implements Executor {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final void execute(Runnable command) {
        this.handler.post(command);
    }
}
