/*
 * Static helpers for push. They read the push SDK's JSON config into options, start
 * KeepAliveService in the foreground, and register the push token. The shared fcmReady flag,
 * together with a stored session, gates registration. Once the token task succeeds, the token is
 * posted to the server on the background executor.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.WebPrefs;
import app.tasks.ListenerDispatcher;
import app.tasks.OnSuccessListener;
import app.tasks.Tasks;
import app.util.ApiUtils;
import ru.quameren.elephantgram.web.KeepAliveService;
import text.StringUtils;

/** Push setup: the SDK's options, the watcher service's start and the token's registration. */
public final class PushSupport {

    /** Set once the push SDK is initialised. */
    public static volatile boolean fcmReady;

    private PushSupport() {
    }

    /**
     * Reads the reader to its end without closing it.
     */
    public static String readText(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) >= 0; ) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }

    /** The options of the config's client for packageName, or null when it has none. */
    public static PushOptions parseOptions(String packageName, JSONObject config) {
        // Without both project_info and client, there is nothing to match and the result is null.
        JSONObject project = config.optJSONObject("project_info");
        JSONArray clients = config.optJSONArray("client");
        if (project == null || clients == null) return null;
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.optJSONObject(i);
            JSONObject info = client != null ? client.optJSONObject("client_info") : null;
            JSONObject android = info != null ? info.optJSONObject("android_client_info") : null;
            // Skips clients whose Android package name differs from packageName.
            if (android == null || !packageName.equals(android.optString("package_name"))) continue;
            JSONArray keys = client.optJSONArray("api_key");
            // Only the first entry of api_key is read.
            JSONObject key = keys != null ? keys.optJSONObject(0) : null;
            String apiKey = key != null ? key.optString("current_key") : "";
            String appId = info.optString("mobilesdk_app_id");
            // The first matching client decides the result: if its key or app id is blank, null is
            // returned and later clients are not tried.
            if (StringUtils.isBlank(apiKey) || StringUtils.isBlank(appId)) return null;
            // optString gives "" when project_id or project_number is absent, so these two may be
            // empty strings.
            return new PushOptions(apiKey, appId, project.optString("project_id"),
                    project.optString("project_number"));
        }
        return null;
    }

    /** Starts KeepAliveService in the foreground. */
    public static void startKeepAlive(Context context) {
        // The action marks this intent as the start request to the service.
        Intent start = new Intent(context, KeepAliveService.class).setAction("elephantgram.web.START");
        try {
            // Any exception from the start request is logged and swallowed, so callers never see a
            // failed start.
            context.startForegroundService(start);
        } catch (Exception e) {
            Log.e("EGWeb", "не удалось запустить службу", e);
        }
    }

    /** Sends the push token to the server once the SDK has one; needs the SDK and a stored session. */
    public static void registerPushToken(Context context) {
        String sid = WebPrefs.provider.getWebPrefs(context).getRawSid();
        // Returns quietly when the SDK is not ready or no session is stored.
        if (!fcmReady || sid == null || StringUtils.isBlank(sid)) return;
        // The callback keeps the application context rather than the caller's context.
        Context app = context.getApplicationContext();
        // The listener runs on the background executor because postJson does blocking network I/O.
        // If the token task has already completed, addListener flushes it at once.
        PushApp.getToken().addListener(new ListenerDispatcher(Tasks.backgroundExecutor, (OnSuccessListener) token -> {
            try {
                JSONObject body = new JSONObject().put("token", token).put("platform", "android");
                // The result is ignored; postJson returns null on failure and logs it.
                ApiUtils.postJson(app, sid, "/api/push/register", body);
            } catch (JSONException e) {
                Log.w("EGWeb", "push register: " + e.getMessage());
            }
        }));
    }
}
