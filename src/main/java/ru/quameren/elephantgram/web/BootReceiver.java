/*
 * Restarts the keep-alive push service after a device boot or after this app's package is
 * replaced. It does so only when the "service_enabled" preference is on and a non-blank session id
 * is stored.
 */
package ru.quameren.elephantgram.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.messaging.WebPrefs;

import text.StringUtils;

import push.PushSupport;

/**
 * После перезагрузки / обновления приложения поднимает службу,
 * если она включена и web-сессия ещё сохранена.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        // Only the two listed actions continue. Any other broadcast returns here without reading
        // preferences.
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                break;
            default:
                return;
        }
        WebPrefs prefs = WebPrefs.provider.getWebPrefs(context);
        if (!prefs.prefs.getBoolean("service_enabled", false)) return;
        String sid = prefs.getRawSid();
        // A null or blank sid means there is no session to restore, so nothing is started.
        if (sid == null || StringUtils.isBlank(sid)) return;
        Log.d("EGWeb", "восстановление службы после " + action);
        PushSupport.startKeepAlive(context);
    }
}
