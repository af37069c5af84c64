/*
 * Runs as a foreground service that keeps a socket.io "watcher" connection open for the stored
 * session and turns call states into alerts. onStartCommand checks the preferences and goes
 * foreground with a silent ongoing notification. It then creates a socket only when none is
 * connected for the current session id. onCreate registers the service in CallState.listeners, and
 * onStateChanged drives ringing, call notifications, audio routing and a wake lock kept in the
 * shared AlertPlayer. A STOP action or onDestroy undoes this and closes the socket.
 */
package ru.quameren.elephantgram.web;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import audio.AudioCompat;

import foreground.ForegroundCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import app.messaging.AlertPlayer;
import app.messaging.CallState;
import app.messaging.NotificationHelper;
import app.messaging.ServiceProvider;
import app.messaging.SocketEventListener;
import app.messaging.StateListener;
import app.messaging.WatcherConnectListener;
import app.messaging.WatcherEventListener;
import app.messaging.WebPrefs;

import notification.NotificationBuilder;

import org.json.JSONObject;

import text.StringUtils;

import push.PushSupport;

/**
 * Foreground-служба, которая при свёрнутом приложении держит watcher-сокет
 * к серверу и показывает уведомления о звонках.
 */
public final class KeepAliveService extends Service implements StateListener {
    /**
     * Server events that end a call. Each one gets the same listener kind, mode 2, in
     * onStartCommand.
     */
    public static final String[] callEvents = {"call_ended", "call_missed", "call_cancelled", "call_rejected"};

    /**
     * The socket and sessionId together record which sid the current socket was opened for.
     * onStartCommand compares them to decide whether to reconnect, and closeSocket clears both.
     */
    public Socket socket;
    public String sessionId;
    /** Запасной callId для входящего звонка, если payload не содержит его явно. */
    public int lastCallId;

    @Override
    public void onStateChanged(String state, JSONObject data) {
        ServiceProvider provider = AlertPlayer.provider;
        switch (state) {
        case "incoming": {
            // Alerting starts before the ringing check, so a repeated incoming state restarts the
            // alert even when the notification is skipped.
            provider.getAlertPlayer(this).startAlerting();
            if (CallState.ringing) break;
            // The payload's callId wins only if positive. For example, {"callId":42} gives 42,
            // while a missing or zero callId keeps lastCallId.
            int cid = lastCallId;
            if (data != null) {
                int c = data.optInt("callId", 0);
                if (c > 0) cid = c;
            }
            // optString returns "" for a missing key, so name is null only when data is null.
            String name = data != null ? data.optString("peerName") : null;
            if (name == null) name = "";
            String type = data != null && data.optBoolean("video") ? "video" : "voice";
            // No conversation id is known here, so 0 is passed.
            NotificationHelper.showCallNotification(this, cid, name, type, 0);
            break;
        }
        case "outgoing":
            stopRinging();
            NotificationHelper.cancelCallNotification(this);
            break;
        case "active": {
            stopRinging();
            NotificationHelper.cancelCallNotification(this);
            AlertPlayer player = provider.getAlertPlayer(this);
            // If audio is already set up for a call, a repeated "active" state changes nothing.
            if (player.active) break;
            boolean video = data != null && data.optBoolean("video");
            AudioManager audio = player.audioManager;
            if (audio == null) break;
            try {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                AudioFocusRequest focus = player.focusRequest;
                if (focus != null) {
                    audio.requestAudioFocus(focus);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Видеозвонок — на громкий динамик, голосовой — в разговорный.
                    int wanted = video
                            ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                            : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                    // The device is picked from the available communication devices. If none
                    // matches the wanted type, or listing them throws, setSpeakerphoneOn is used
                    // instead.
                    AudioDeviceInfo device = null;
                    try {
                        for (AudioDeviceInfo candidate : audio.getAvailableCommunicationDevices()) {
                            if (candidate.getType() == wanted) {
                                device = candidate;
                                break;
                            }
                        }
                    } catch (Exception ignored) {}
                    if (device != null) {
                        AudioCompat.setCommunicationDevice(audio, device);
                    } else {
                        audio.setSpeakerphoneOn(video);
                    }
                } else {
                    audio.setSpeakerphoneOn(video);
                }
                // This is set only after routing. If an earlier step throws, the catch leaves it
                // false, so a later "active" state retries the setup.
                player.active = true;
                PowerManager.WakeLock held = player.wakeLock;
                // A lock that is already held is kept rather than replaced.
                if (held != null && held.isHeld()) break;
                PowerManager power = player.appContext.getSystemService(PowerManager.class);
                if (power == null) break;
                PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "egweb:call");
                // The lock is not reference counted, so one release frees it however often it was
                // acquired. The 7,200,000 ms timeout is two hours, after which the lock frees
                // itself.
                lock.setReferenceCounted(false);
                lock.acquire(7200000L);
                player.wakeLock = lock;
            } catch (Exception ignored) {}
            break;
        }
        default: {
            // Any other state stops ringing, hides the call notification and releases audio only
            // if the "active" branch had set it up.
            stopRinging();
            NotificationHelper.cancelCallNotification(this);
            AlertPlayer player = provider.getAlertPlayer(this);
            if (player.active) player.releaseAudio();
            break;
        }
        }
    }

    public void closeSocket() {
        // Both socket calls share one try block, so even if one throws, both fields are cleared
        // and the next start builds a fresh socket.
        try {
            if (socket != null) socket.disconnect();
            if (socket != null) socket.off();
        } catch (Exception ignored) {}
        socket = null;
        sessionId = null;
    }

    public void stopRinging() {
        AlertPlayer.provider.getAlertPlayer(this).stopAlerting();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CopyOnWriteArrayList listeners = CallState.listeners;
        // The contains check keeps the service from being registered twice.
        if (!listeners.contains(this)) {
            listeners.add(this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no further state change reaches a service that is being
        // destroyed.
        CallState.listeners.remove(this);
        stopRinging();
        closeSocket();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // STOP undoes ringing, notification, audio and socket. It returns START_NOT_STICKY so the
        // system does not recreate the service.
        if (action != null && action.equals("elephantgram.web.STOP")) {
            stopRinging();
            NotificationHelper.cancelCallNotification(this);
            AlertPlayer player = AlertPlayer.provider.getAlertPlayer(this);
            if (player.active) player.releaseAudio();
            closeSocket();
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
        ServiceProvider provider = WebPrefs.provider;
        WebPrefs prefs = provider.getWebPrefs(this);
        // Without the preference or a stored session, the service stops before going foreground
        // and is not restarted.
        if (!prefs.prefs.getBoolean("service_enabled", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String rawSid = prefs.getRawSid();
        if (rawSid == null || StringUtils.isBlank(rawSid)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Intent tap = new Intent(this, WebAppActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the ongoing notification brings WebAppActivity forward. FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent with request code 0 instead of creating a second
        // one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(this, "eg_web_service");
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.service_notification_title));
        builder.contentText = NotificationBuilder.limitLength(getString(R.string.service_notification_text));
        builder.contentIntent = contentIntent;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        // Minimum priority, silent and alert-once keep the persistent notification from making
        // sound or popping up again.
        builder.priority = Notification.PRIORITY_MIN;
        builder.silent = true;
        Notification note = builder.build();
        try {
            // Android 14 and later go through ForegroundCompat, while older versions use
            // notification id 100. A failure is only logged, and socket setup still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForeground(this, note);
            } else {
                startForeground(100, note);
            }
        } catch (Exception e) {
            Log.e("EGWeb", "startForeground не удался", e);
        }

        final String sid = prefs.getRawSid();
        // A new socket is made only when none exists, it is disconnected, or the stored sid has
        // changed. For example, a repeated start with the same connected session keeps the current
        // socket.
        if (socket == null || !socket.connected()
                || !Objects.equals(sessionId, sid)) {
            closeSocket();
            // sessionId is set before the socket is built. If building throws, socket stays null
            // and the next start tries again.
            sessionId = sid;
            try {
                String base = StringUtils.trimEnd(provider.getWebPrefs(this).getServerOrigin(), '/') + "/";

                // The sid is URL-encoded because it goes into the query string next to watcher=1.
                String urlSid = URLEncoder.encode(sid, "UTF-8");
                IO.Options opts = new IO.Options();
                opts.forceNew = true;
                opts.reconnection = true;
                // Reconnects without a practical limit, with delays from 1500 ms up to 8000 ms.
                // Connecting times out after 20000 ms, and websocket is tried before polling.
                opts.reconnectionAttempts = Integer.MAX_VALUE;
                opts.reconnectionDelay = 1500;
                opts.reconnectionDelayMax = 8000;
                opts.timeout = 20000;
                opts.transports = new String[] { "websocket", "polling" };
                opts.query = "sid=" + urlSid + "&watcher=1";

                Socket sock = IO.socket(URI.create(base), opts);
                sock.on(Socket.EVENT_CONNECT, new WatcherConnectListener(this, sid));
                sock.on(Socket.EVENT_CONNECT_ERROR, new WatcherEventListener(0));
                sock.on(Socket.EVENT_DISCONNECT, new WatcherEventListener(1));
                // The mode numbers are 0 for room messages and 1 for incoming calls. Mode 2 is
                // shared by every call-ending event in callEvents.
                sock.on("new_message_room", new SocketEventListener(this, 0));
                sock.on("call_incoming", new SocketEventListener(this, 1));
                for (String ce : callEvents)
                    sock.on(ce, new SocketEventListener(this, 2));
                sock.connect();
                // The field is assigned after connect, so it only ever holds a socket whose
                // listeners are all attached.
                socket = sock;
            } catch (Exception e) {
                Log.e("EGWeb", "не удалось создать watcher-сокет", e);
            }
        }
        // The push token is registered again on every start that gets this far.
        PushSupport.registerPushToken(this);
        // START_STICKY asks the system to recreate the service after it is killed. The null intent
        // it may then receive has a null action and takes the normal start path.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
