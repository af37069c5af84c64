/*
 * Runs the node server as a child process and learns its port from a line it prints. It then sends
 * single JSON calls to it over HttpURLConnection, optionally carrying a user's sid cookie. A
 * daemon thread reads the child's merged output for the whole run. stop ends the process gently
 * first and forcibly if needed.
 */
package testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/** The messenger stand-in (node stubs/server/server.js) on a free port, for the time of a test class. */
public final class StandInServer {
    private final Process process;
    private final String origin;

    private StandInServer(Process process, String origin) {
        this.process = process;
        this.origin = origin;
    }

    /** Starts the server from the project root and waits (bounded) for its "listening <port>" line. */
    public static StandInServer start() throws Exception {
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/server.js")
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true);
        // Port 0 lets the OS choose a free port, which the server then reports.
        pb.environment().put("PORT", "0");
        Process p = pb.start();
        CompletableFuture<String> port = new CompletableFuture<>();
        // The thread keeps reading after the port is known, so the child is never blocked on a
        // full output pipe; other lines are echoed to stderr.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The prefix "listening " is 10 characters long, so substring(10) leaves the
                    // port.
                    if (line.startsWith("listening ")) port.complete(line.substring(10).trim());
                    else System.err.println("[stand-in] " + line);
                }
            } catch (Exception ignored) {
            }
            // Reached when the output ends; this has no effect if the port is already known, and
            // otherwise makes start fail at once instead of after the full timeout.
            port.completeExceptionally(new IllegalStateException("stand-in server exited"));
        }, "stand-in-output");
        reader.setDaemon(true);
        reader.start();
        try {
            // Waits at most 20 seconds for the port and kills the child on timeout or exit, so no
            // stray server is left behind.
            return new StandInServer(p, "http://127.0.0.1:" + port.get(20, TimeUnit.SECONDS));
        } catch (Exception e) {
            p.destroyForcibly();
            throw e;
        }
    }

    public String origin() {
        return origin;
    }

    /** Logs in as the page would; returns {"id", "sid"}. */
    public JSONObject login(String username) throws Exception {
        return call("POST", "/api/login", null, new JSONObject().put("username", username));
    }

    /** One JSON call as another user's client with session sid (null: none). */
    public JSONObject call(String method, String path, String sid, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(origin + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        if (sid != null) c.setRequestProperty("Cookie", "sid=" + sid);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any non-2xx status surfaces as an exception from the caller's call, and a successful
        // body must be a JSON object.
        try (InputStream in = c.getInputStream()) { // throws on a non-2xx answer
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Allows 10 seconds for a normal exit, then kills the process and waits up to 5 more
        // seconds.
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
    }
}
