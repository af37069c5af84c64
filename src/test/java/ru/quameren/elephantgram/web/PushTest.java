/*
 * Tests the push side of the app: EgMessagingService's handling of messaging events, push setup
 * from this package's config, the call notification action receiver and the boot receiver. push
 * builds a MESSAGING_EVENT intent and starts the messaging service once with it. nextService pops
 * the next service start recorded by the shadow application, so tests can check whether
 * KeepAliveService was asked to START. enableService turns the keep-alive service on and stores a
 * session.
 */
package ru.quameren.elephantgram.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.messaging.AlertPlayer;
import app.messaging.CallState;
import app.messaging.WebPrefs;
import push.PushApp;
import push.PushSupport;
import testing.AppState;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @After
    public void tearDown() {
        AppState.reset();
    }

    /**
     * data holds alternating keys and values, all put as string extras; an odd count would index
     * past the end and throw.
     */
    private void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "100000000001");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // A fresh service instance is created and started for each push.
        Robolectric.buildService(EgMessagingService.class, intent).create().startCommand(0, 1);
    }

    private SharedPreferences enableService() {
        SharedPreferences prefs = WebPrefs.provider.getWebPrefs(app).prefs;
        prefs.edit().putBoolean("service_enabled", true).putString("raw_sid", "s1").apply();
        return prefs;
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * fcmReady and the default instance's projectId come from the config for this package. A
     * config whose only client names another package gives null from parseOptions.
     */
    @Test
    public void pushSetupReadsConfigOfThisPackage() throws Exception {
        assertTrue(PushSupport.fcmReady);
        assertEquals("messenger-push-local", PushApp.INSTANCES.get("[DEFAULT]").options.projectId);
        JSONObject other = new JSONObject("{\"project_info\":{\"project_id\":\"p\"},\"client\":[{\"client_info\":"
                + "{\"mobilesdk_app_id\":\"1:1:android:1\",\"android_client_info\":{\"package_name\":\"org.other\"}},"
                + "\"api_key\":[{\"current_key\":\"k\"}]}]}");
        assertNull(PushSupport.parseOptions(app.getPackageName(), other));
    }

    @Test
    public void callPushShowsCallNotificationAndRingsUntilCallEnd() {
        // A call push with the service enabled posts notification 200 titled with callerName and
        // the incoming video text. Its actions are Answer then Decline in that order. It also
        // starts vibration and requests START.
        SharedPreferences prefs = enableService();
        push("type", "call", "callId", "7", "conversationId", "3", "callerName", "Вера", "callType", "video");
        Notification call = shadowOf(nm).getNotification(200);
        assertEquals("Вера", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.incoming_video), call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.answer), call.actions[0].title.toString());
        assertEquals(app.getString(R.string.decline), call.actions[1].title.toString());
        AlertPlayer player = AlertPlayer.provider.getAlertPlayer(app);
        assertTrue(shadowOf(player.vibrator).isVibrating());
        assertEquals("elephantgram.web.START", nextService().getAction());

        push("type", "call_end", "callId", "7");
        // The host makes no ringtone, so the player counts as silent and call_end has nothing to stop.
        assertNull(shadowOf(nm).getNotification(200));
        // call_end still requests START while raw_sid is stored.
        assertEquals("elephantgram.web.START", nextService().getAction());
        // Without a session the service would stop before going foreground, so none is started.
        prefs.edit().remove("raw_sid").apply();
        push("type", "call_end", "callId", "7");
        assertNull(nextService());
    }

    @Test
    public void messagePushShowsConversationNotification() {
        // No service_enabled is set here, and a message push still notifies. The title comes from
        // the cached conversation names, the text is the generic new_message, and the content
        // intent opens conversation 3.
        WebPrefs.provider.getWebPrefs(app).prefs.edit().putString("conversation_names", "{\"3\":\"Команда\"}").apply();
        push("type", "message", "conversationId", "3");
        Notification message = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Команда", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.new_message), message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, shadowOf(message.contentIntent).getSavedIntent().getIntExtra("open_conversation", 0));
    }

    /**
     * A non-numeric callId and a missing one post nothing. While CallState.active is true neither
     * call nor message pushes post anything either. All four pushes still request START because
     * the service is enabled with a session.
     */
    @Test
    public void pushesShowNothingWhilePageAliveOrWithBadCallId() {
        enableService();
        push("type", "call", "callId", "x");
        push("type", "call");
        CallState.active = true;
        push("type", "call", "callId", "7");
        push("type", "message", "conversationId", "3");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        for (int i = 0; i < 4; i++) {
            assertEquals("elephantgram.web.START", nextService().getAction());
        }
    }

    @Test
    public void callActionsStorePendingActionAndOpenApp() {
        // Answer stores an acceptCall payload with call and conversation ids and opens
        // WebAppActivity with open_call 7. Decline, sent without a conversation_id, stores a
        // declineCall payload without convoId and opens no activity.
        CallActionReceiver receiver = new CallActionReceiver();
        receiver.onReceive(app, new Intent(CallActionReceiver.ACTION_ANSWER).putExtra("call_id", 7).putExtra("conversation_id", 3));
        assertEquals("{\"action\":\"acceptCall\",\"callId\":7,\"convoId\":3}", CallState.lastPayload);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("open_call", 0));

        receiver.onReceive(app, new Intent(CallActionReceiver.ACTION_DECLINE).putExtra("call_id", 8));
        assertEquals("{\"action\":\"declineCall\",\"callId\":8}", CallState.lastPayload);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootStartsServiceOnlyWhenEnabledWithSession() {
        // BOOT_COMPLETED without a session starts nothing, and TIME_CHANGED starts nothing even
        // with one. MY_PACKAGE_REPLACED with both flag and session starts KeepAliveService. After
        // the flag is turned off a boot starts nothing again.
        BootReceiver boot = new BootReceiver();
        SharedPreferences prefs = WebPrefs.provider.getWebPrefs(app).prefs;
        prefs.edit().putBoolean("service_enabled", true).apply();
        boot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextService());
        prefs.edit().putString("raw_sid", "s1").apply();
        boot.onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(nextService());
        boot.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(KeepAliveService.class.getName(), nextService().getComponent().getClassName());
        prefs.edit().putBoolean("service_enabled", false).apply();
        boot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextService());
    }
}
