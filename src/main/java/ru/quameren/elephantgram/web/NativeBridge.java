/*
 * Exposes native functions to the page in the WebView. These cover notification permission and
 * display, cached conversation names, call state reports, the pending call action and the
 * encrypted key vault. JavaScript calls arrive off the main thread, so the permission request, the
 * only UI work, is posted to a main-looper Handler. setCallState forwards states into CallState.
 * setWebAlive sets CallState.active, which EgMessagingService reads to skip its own call and
 * message notifications while the page is alive.
 */
package ru.quameren.elephantgram.web;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;


import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.crypto.Cipher;

import messaging.BridgeHost;
import app.messaging.CallState;
import app.messaging.NotificationHelper;
import app.messaging.ServiceProvider;
import app.messaging.WebPrefs;
import app.util.ApiUtils;

import notification.NotificationManagerWrapper;

import org.json.JSONObject;

import text.StringUtils;

/**
 * Методы, которые Activity выставляет JS; вызываются они не с main-потока,
 * поэтому работу с UI сами отправляют в main.
 */
public final class NativeBridge {
    public static final String TAG = "EGWeb";

    private final Context appContext;
    private final BridgeHost host;
    private final Handler main;

    public NativeBridge(Context context, BridgeHost host) {
        this.host = host;
        // Notifications, preferences and the vault all use this application context rather than
        // the context passed in.
        appContext = context.getApplicationContext();
        main = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        // The permission request needs the Activity and the main thread, so it is posted to the
        // main Handler.
        main.post(() -> checkNotificationPermission(this));
    }

    private static void checkNotificationPermission(final NativeBridge bridge) {
        // The host must be a WebAppActivity for this cast to succeed.
        WebAppActivity host = (WebAppActivity) bridge.host;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !host.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            // Only Android 13 and later have a runtime notification permission. 501 is the request
            // code the Activity's result callback receives.
            host.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 501);
        }
    }

    @JavascriptInterface
    public String notificationPermission() {
        // Below Android 13 there is no runtime permission, so "granted" is returned. Newer
        // versions report whether notifications are enabled, and "default" is returned if that
        // check throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return "granted";
        try {
            return new NotificationManagerWrapper(appContext).manager.areNotificationsEnabled() ? "granted" : "denied";
        } catch (Exception e) {
            return "default";
        }
    }

    @JavascriptInterface
    public void notify(String jsonPayload) {
        try {
            JSONObject js = new JSONObject(jsonPayload);
            // Title and body default to "". The null default makes the tag null when the payload
            // has none.
            NotificationHelper.showMessageNotification(appContext, js.optString("title"), js.optString("body"),
                    js.optString("tag", null));
        } catch (Exception e) {
            Log.w(TAG, "notify: некорректный payload", e);
        }
    }

    @JavascriptInterface
    public void cacheConversations(String jsonMap) {
        try {
            // Сохраняем только корректный JSON.
            new JSONObject(jsonMap);
            // The raw string is stored unchanged under "conversation_names". Invalid JSON throws
            // before the write and leaves the old value in place.
            WebPrefs.provider.getWebPrefs(appContext).prefs.edit()
                    .putString("conversation_names", jsonMap).apply();
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public String hotkeys() {
        // No hotkeys exist on this platform, so an empty object is returned here. setHotkey and
        // clearHotkey always answer ok:false.
        return "{}";
    }

    @JavascriptInterface
    public String setHotkey(String action, String combo) {
        return "{\"ok\":false,\"error\":\"недоступно на этой платформе\"}";
    }

    @JavascriptInterface
    public String clearHotkey(String action) {
        return "{\"ok\":false,\"error\":\"недоступно на этой платформе\"}";
    }

    @JavascriptInterface
    public void log(String args) {
        Log.d(TAG, args);
    }

    @JavascriptInterface
    public String consumePendingAction() {
        // Reading does not clear the payload; the page calls clearPendingAction for that. An empty
        // string means nothing is pending.
        String pendingAction = CallState.lastPayload;
        return pendingAction != null ? pendingAction : "";
    }

    @JavascriptInterface
    public void clearPendingAction() {
        CallState.lastPayload = null;
    }

    /**
     * Web-слой сообщает состояние звонка. Пустые или некорректные данные
     * передаются дальше как null.
     */
    @JavascriptInterface
    public void setCallState(String stateId, String data) {
        JSONObject js = null;
        if (data != null) {
            try {
                if (!StringUtils.isBlank(data)) {
                    js = new JSONObject(data);
                }
            } catch (Exception ignored) { }
        }
        // KeepAliveService adds itself to CallState.listeners and handles these state names in
        // onStateChanged. Data of "  " or broken JSON arrives there as null.
        CallState.dispatchState(stateId, js);
    }

    @JavascriptInterface
    public void closeNotification(String tag) {
        // The tag is parsed to a message id, and ApiUtils converts that to a notification id.
        // cancel is called with a null tag, so it targets the notification posted under that id
        // without a tag.
        int id = ApiUtils.notificationId(ApiUtils.parseMessageId(tag));
        try {
            // The id is removed from activeNotificationIds even when cancel throws.
            new NotificationManagerWrapper(appContext).manager.cancel(null, id);
        } catch (Exception ignored) {}
        NotificationHelper.activeNotificationIds.remove(id);
    }

    /** Сохраняет зашифрованное хранилище ключей; записи с пустым "d" отбрасываются. */
    @JavascriptInterface
    public void exportCrypto(String jsonMap) {
        ServiceProvider vault = ServiceProvider.INSTANCE;
        // Locking the shared ServiceProvider instance keeps concurrent exports from interleaving
        // their filtering and writes.
        synchronized (vault) {
            JSONObject filtered;
            try {
                JSONObject input = new JSONObject(jsonMap);
                filtered = new JSONObject();
                Iterator iterator = input.keys();
                while (iterator.hasNext()) {
                    String key = String.valueOf(iterator.next());
                    // Values that are not JSON objects are skipped. For example,
                    // {"a":{"d":"x"},"b":{"d":""},"c":5} keeps only "a".
                    JSONObject entry = input.optJSONObject(key);
                    if (entry == null) {
                        continue;
                    }
                    String secret = entry.optString("d");
                    if (!StringUtils.isBlank(secret)) {
                        filtered.put(key, entry);
                    }
                }
            } catch (Exception e) {
                // Unparseable input leaves the stored vault unchanged.
                filtered = null;
            }
            if (filtered != null) {
                if (filtered.length() == 0) {
                    // When no entry survives filtering, the stored vault is deleted instead of
                    // written as an empty object.
                    appContext.getSharedPreferences("eg_crypto", Context.MODE_PRIVATE).edit().remove("vault_v1").apply();
                } else {
                    try {
                        byte[] bytes = filtered.toString().getBytes(StandardCharsets.UTF_8);
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, ServiceProvider.getOrCreateVaultKey());
                        // The keystore key makes the cipher choose the IV, so it is stored in front
                        // of the ciphertext for the decrypting side.
                        byte[] sealed = cipher.doFinal(bytes);
                        byte[] iv = cipher.getIV();
                        byte[] stored = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
                        String encoded = Base64.encodeToString(stored, Base64.NO_WRAP);
                        // The IV and ciphertext are saved together as one Base64 string without
                        // line breaks. A failure is only logged and keeps the previous value.
                        appContext.getSharedPreferences("eg_crypto", Context.MODE_PRIVATE).edit().putString("vault_v1", encoded).apply();
                    } catch (Exception e) {
                        Log.w(TAG, "CryptoVault.store: " + e.getMessage());
                    }
                }
            }
        }
    }

    /** Web-слой сообщает, видна ли страница сейчас. */
    @JavascriptInterface
    public void setPageVisible(boolean isVisible) {
    }

    /** Web-слой сообщает, жив ли WebView. */
    @JavascriptInterface
    public void setWebAlive(boolean isAlive) {
        // EgMessagingService reads this flag to skip call and message pushes while the page is
        // alive. It also uses the flag to decide whether "call_end" stops the ringtone.
        CallState.active = isAlive;
    }
}
