/*
 * Handles the answer and decline buttons on the incoming-call notification. Both buttons silence
 * the alert and remove the notification. Answering then opens WebAppActivity. Declining hands the
 * call to a background DeclineCallTask, but only for a real call id with a stored session.
 */
package ru.quameren.elephantgram.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.messaging.AlertPlayer;
import app.messaging.CallState;
import app.messaging.NotificationHelper;
import app.messaging.WebPrefs;

import tasks.DeclineCallTask;

import text.StringUtils;

/** Ответ / отклонение по кнопке в уведомлении о входящем звонке. */
public final class CallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_ANSWER = "elephantgram.web.ANSWER_CALL";
    public static final String ACTION_DECLINE = "elephantgram.web.DECLINE_CALL";
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_CONV_ID = "conversation_id";
    /**
     * Default for a missing extra. Only ids above it count as real calls.
     */
    public static final int NO_ID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        int callId = intent.getIntExtra(EXTRA_CALL_ID, NO_ID);
        int convId = intent.getIntExtra(EXTRA_CONV_ID, NO_ID);

        // Runs for every non-null action, including unknown ones, so any action sent here stops
        // the ringing and hides the call notification.
        AlertPlayer.provider.getAlertPlayer(context).stopAlerting();
        NotificationHelper.cancelCallNotification(context);

        if (action.equals(ACTION_ANSWER)) {
            if (callId > NO_ID) {
                CallState.buildPayload("acceptCall", callId, convId);
            }
            try {
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an
                // activity. CLEAR_TOP with SINGLE_TOP reuses a running instance instead of
                // stacking a new one. The "open_call" extra is sent even when callId is 0.
                Intent i = new Intent(context, WebAppActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("open_call", callId);
                context.startActivity(i);
            } catch (Exception e) {
                Log.e("EGWeb", "не удалось открыть приложение по звонку", e);
            }
        } else if (action.equals(ACTION_DECLINE)) {
            if (callId > NO_ID) {
                CallState.buildPayload("declineCall", callId, convId);
                String sid = WebPrefs.provider.getWebPrefs(context).getRawSid();
                if (sid != null && !StringUtils.isBlank(sid)) {
                    Context app = context.getApplicationContext();
                    // The task runs off the main thread that onReceive uses. It gets the
                    // application context because the receiver's context is only valid during
                    // onReceive.
                    new Thread(new DeclineCallTask(callId, app, sid)).start();
                }
            }
        }
    }
}
