/*
 * Registers three notification channels when the process starts, then sets up push messaging. The
 * channels differ in importance: a quiet persistent service channel, a high-importance message
 * channel with vibration, and a high-importance call channel with no sound or vibration. If a
 * PushApp instance already exists, push is only marked ready. Otherwise the config is read from
 * google-services.json in the assets, parsed for this package, and passed to PushApp.initialize,
 * after which PushSupport.fcmReady is set. A missing asset, an unrecognised config or any init
 * error is logged and leaves fcmReady unchanged.
 */
package ru.quameren.elephantgram.web;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import checks.ArgChecks;

import app.util.ApiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

import push.PushApp;
import push.PushOptions;
import push.PushSupport;

public final class WebApp extends Application {

    public final void onCreate() {
        super.onCreate();
        // getSystemService can return null; the channels are then skipped, but push setup below
        // still runs.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Creating a channel whose id already exists only updates its name and description, so
            // the importance, sound and vibration set here take effect only on first creation.
            NotificationChannel serviceChannel = new NotificationChannel("eg_web_service", getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_MIN);
            serviceChannel.setDescription("Постоянное соединение для доставки сообщений и звонков");
            serviceChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(serviceChannel);

            NotificationChannel messagesChannel = new NotificationChannel("eg_web_messages", getString(R.string.messages_channel_name), NotificationManager.IMPORTANCE_HIGH);
            messagesChannel.setDescription("Новые сообщения");
            messagesChannel.enableVibration(true);
            notificationManager.createNotificationChannel(messagesChannel);

            NotificationChannel callsChannel = new NotificationChannel("eg_web_calls", getString(R.string.calls_channel_name), NotificationManager.IMPORTANCE_HIGH);
            callsChannel.setDescription("Входящие звонки");
            // A null sound removes the channel's default sound.
            callsChannel.setSound(null, null);
            callsChannel.enableVibration(false);
            callsChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(callsChannel);
        }
        try {
            boolean alreadyActive;
            // The registry is copied while holding PushApp.LOCK, so the emptiness check sees a
            // consistent snapshot.
            synchronized (PushApp.LOCK) {
                alreadyActive = !new ArrayList(PushApp.INSTANCES.values()).isEmpty();
            }
            // An existing instance means push was set up earlier in this process, so initialize is
            // not called a second time.
            if (alreadyActive) {
                PushSupport.fcmReady = true;
                return;
            }
            String json;
            try {
                InputStream raw = getAssets().open("google-services.json");
                ArgChecks.checkNotNullValue(raw, "open(...)");
                InputStreamReader inputStreamReader = new InputStreamReader(raw, StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                try {
                    json = PushSupport.readText(bufferedReader);
                } catch (Throwable th) {
                    ApiUtils.closeWithSuppressed(bufferedReader, th);
                    throw th;
                }
                bufferedReader.close();
            } catch (Exception e) {
                // No readable config in the assets: messages are delivered over the watcher socket
                Log.d("EGWeb", "FCM: google-services.json в ассетах нет — доставка на watcher-сокете");
                return;
            }
            // Malformed JSON throws here and is caught by the outer handler, which logs a warning.
            JSONObject cfg = new JSONObject(json);
            String packageName = getPackageName();
            ArgChecks.checkNotNullValue(packageName, "getPackageName(...)");
            PushOptions fcm = PushSupport.parseOptions(packageName, cfg);
            // parseOptions returns null when the config has nothing usable for this package name.
            if (fcm == null) {
                Log.w("EGWeb", "FCM: google-services.json не распознан (нет клиента под наш package?)");
                return;
            }
            PushApp.initialize(getApplicationContext(), fcm);
            // fcmReady is set only after initialize returns without throwing.
            PushSupport.fcmReady = true;
            Log.d("EGWeb", "FCM инициализирован");
        } catch (Exception e2) {
            Log.w("EGWeb", "FCM init не удался: " + e2.getMessage());
        }
    }
}
