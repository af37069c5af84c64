/*
 * Drives the app end to end inside Robolectric against a live server, printing what happens. It
 * reads the server, username and run length, logs in over HTTP and puts the returned cookie into
 * the WebView cookie store. It then installs the keystore provider and launches WebAppActivity the
 * way a launcher would. For the given number of seconds it polls in a loop: it starts every
 * service the app asked for, advances the main looper, and prints the state summary and each
 * notification only when they are new. At the end it destroys the services and then the activity.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import app.messaging.WebPrefs;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import ru.quameren.elephantgram.web.KeepAliveService;
import ru.quameren.elephantgram.web.WebAppActivity;

/**
 * Start command: runs the app on Robolectric against a running messenger server and prints what it does.
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dserver=http://127.0.0.1:PORT
 * (or EG_SERVER=...); -Dusername= / EG_USERNAME (default demo), -Dseconds= / EG_SECONDS (default 20).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Taken when JUnit creates the test instance, so every timestamp from say is measured from
     * that moment.
     */
    private final long start = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        // The server has no fallback; when neither source gives a non-blank value, the run stops
        // at once.
        String origin = setting("server", "EG_SERVER", null);
        if (origin == null) throw new IllegalArgumentException("give the server: -Dserver=http://127.0.0.1:PORT or EG_SERVER");
        origin = origin.trim().replaceAll("/+$", "");
        String username = setting("username", "EG_USERNAME", "demo");
        // A value that is not a whole number makes parseLong throw, which ends the run.
        long seconds = Long.parseLong(setting("seconds", "EG_SECONDS", "20"));
        Application app = RuntimeEnvironment.getApplication();
        say("application " + app.getClass().getName() + " created");

        // The page's part: log in; the server's Set-Cookie goes into the WebView's cookie store
        HttpURLConnection login = (HttpURLConnection) new URL(origin + "/api/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = login.getOutputStream()) {
            // The body is {"username": username}, encoded as UTF-8.
            out.write(new org.json.JSONObject().put("username", username).toString().getBytes(StandardCharsets.UTF_8));
        }
        // For an error status, HttpURLConnection throws from getInputStream, so a failed login
        // aborts the run before anything is launched.
        String user = new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The cookie is stored under the same origin the activity is given, so the page loaded
        // from it sends the session.
        CookieManager.getInstance().setCookie(origin, login.getHeaderField("Set-Cookie"));
        say("page logged in as " + username + ": " + user);

        // The host's part: the keystore, then the launcher intent
        keystore.KeystoreProvider.install();
        // Mirrors a home-screen launch, with the cleaned origin passed in the "server" extra.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WebAppActivity.class).putExtra("server", origin);
        // setup() takes the activity through create, start, resume and visible before returning.
        ActivityController<WebAppActivity> activity = Robolectric.buildActivity(WebAppActivity.class, launcher).setup();
        // The shadow records the last URL the activity's WebView was told to load.
        say("activity started; page loaded " + shadowOf(activity.get().webView).getLastLoadedUrl());

        List<ServiceController<?>> services = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String last = "";
        // The deadline is wall-clock time, seconds * 1000 ms from now. Each pass costs about 100
        // ms of real sleep, plus the time the work itself takes.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            // Robolectric records service starts instead of running them, so this drains that
            // queue and runs each one by hand.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                say("starting service " + type.getSimpleName() + " (" + i.getAction() + ")");
                // startId counts up from 1 (the first service gets 1, the second 2). The
                // controllers are kept so that state() can inspect them and the end of the run can
                // destroy them.
                services.add(Robolectric.buildService(type, i).create().startCommand(0, services.size() + 1));
            }
            // This advances the paused main looper's clock by 100 ms and runs whatever was posted
            // for that window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = state(app, services);
            // last starts empty, so the first summary is always printed. After that, a line
            // appears only when something in it changed.
            if (!now.equals(last)) say(last = now);
            for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification note = n.getNotification();
                String text = "notification " + n.getId() + ": " + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + note.extras.getCharSequence(Notification.EXTRA_TEXT);
                // The text includes the id, so each id/title/text combination prints once. An
                // update with new text on the same id prints again.
                if (seen.add(text)) say(text);
            }
            // The real sleep gives background threads, such as network calls, time to make
            // progress between polls.
            Thread.sleep(100);
        }
        // The services are destroyed before the activity is taken down.
        for (ServiceController<?> s : services) s.destroy();
        activity.pause().stop().destroy();
        say("stopped after " + seconds + " s");
    }

    /**
     * Builds one summary line from WebPrefs and the watcher. If several KeepAliveService instances
     * were started, the last one in the list decides the socket text.
     */
    private static String state(Application app, List<ServiceController<?>> services) {
        WebPrefs prefs = WebPrefs.provider.getWebPrefs(app);
        String socket = "no watcher";
        for (ServiceController<?> s : services) {
            if (s.get() instanceof KeepAliveService) {
                KeepAliveService k = (KeepAliveService) s.get();
                socket = k.socket == null ? "watcher socket not made" : "watcher socket connected=" + k.socket.connected();
            }
        }
        // Defaults cover values not yet stored: the user id reads 0 and conversations reads "-".
        return "session stored=" + (prefs.getRawSid() != null) + ", push ready=" + push.PushSupport.fcmReady + ", user id=" + prefs.prefs.getInt("my_user_id", 0)
                + ", " + socket + ", conversations=" + prefs.prefs.getString("conversation_names", "-");
    }

    /**
     * The system property wins unless it is null or blank; then the environment variable is tried,
     * and a blank one also falls back. For example, -Dseconds= with EG_SECONDS=5 gives "5".
     */
    private static String setting(String property, String env, String fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) value = System.getenv(env);
        return value == null || value.isBlank() ? fallback : value;
    }

    private void say(String line) {
        // The elapsed time is printed with one decimal in a field five wide, for example "[start
        // 2.3s] ...".
        System.out.printf("[start %5.1fs] %s%n", (System.currentTimeMillis() - start) / 1000.0, line);
    }
}
