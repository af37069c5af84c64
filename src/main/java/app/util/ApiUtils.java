package app.util;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.io.StreamUtils;
import app.messaging.ParsedMessageRef;
import app.messaging.WebPrefs;
import text.StringUtils;

/** Calls to the messenger server with the stored session, and notification ids. */
public final class ApiUtils {

    private ApiUtils() {
    }

    /** GET origin + path with the session; the answer's JSON, or null on any failure. */
    public static JSONObject getJson(Context context, String sid, String path) {
        return request(context, sid, path, null);
    }

    /** POST of body to origin + path with the session; the answer's JSON, or null on any failure. */
    public static JSONObject postJson(Context context, String sid, String path, JSONObject body) {
        return request(context, sid, path, body != null ? body : new JSONObject());
    }

    private static JSONObject request(Context context, String sid, String path, JSONObject body) {
        String origin = StringUtils.trimEnd(WebPrefs.provider.getWebPrefs(context).getServerOrigin(), '/');
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(origin + path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Cookie", "sid=" + sid);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() / 100 != 2) return null;
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(StreamUtils.readBytes(in), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.d("EGWeb", "api " + path + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The session user's id, or 0 when it can't be had. */
    public static int fetchUserId(Context context, String sid) {
        JSONObject me = getJson(context, sid, "/api/me");
        return me != null ? me.optInt("id", 0) : 0;
    }

    /** "msg-42" gives kind "msg" and id 42; null or another form gives null. */
    public static ParsedMessageRef parseMessageId(String tag) {
        if (tag == null) return null;
        int dash = tag.indexOf('-');
        if (dash <= 0) return null;
        Integer n = StringUtils.toIntOrNull(tag.substring(dash + 1));
        return n != null ? new ParsedMessageRef(tag.substring(0, dash), n) : null;
    }

    /**
     * The notification id of a message tag: one tag, one id. 100 (the service's) and 200 (the
     * call's) are never given out.
     */
    public static int notificationId(ParsedMessageRef ref) {
        int id = ref != null ? ref.hashCode() : 1;
        return id == 100 || id == 200 ? id + 1 : id;
    }

    public static void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable th) {
            cause.addSuppressed(th);
        }
    }
}
