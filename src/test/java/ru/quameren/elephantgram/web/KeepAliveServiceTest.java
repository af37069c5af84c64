/*
 * Tests KeepAliveService, which keeps a socket open while a session is stored, and
 * SocketEventListener's handling of message and call events. setUp enables the service and stores
 * session "s 1", an origin on local port 9, user id 1 and a cached name for conversation 3, then
 * creates the service. Tests drive it with START and STOP intents or feed JSON events straight to
 * listeners. tearDown destroys the service and resets shared app state.
 */
package ru.quameren.elephantgram.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.messaging.AlertPlayer;
import app.messaging.CallState;
import app.messaging.SocketEventListener;
import app.messaging.WebPrefs;
import testing.AppState;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ServiceController<KeepAliveService> controller;

    @Before
    public void setUp() {
        WebPrefs.provider.getWebPrefs(app).prefs.edit().putBoolean("service_enabled", true)
                .putString("raw_sid", "s 1").putString("server_origin", "http://127.0.0.1:9")
                .putInt("my_user_id", 1).putString("conversation_names", "{\"3\":\"Команда\"}").apply();
        // Only created here; each test starts it through start or uses the instance directly.
        controller = Robolectric.buildService(KeepAliveService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        AppState.reset();
    }

    /**
     * Delivers an intent with the given action as a start command and returns the service so its
     * fields can be read.
     */
    private KeepAliveService start(String action) {
        return controller.withIntent(new Intent(action)).startCommand(0, 1).get();
    }

    @Test
    public void startGoesForegroundWithSocketAndStopTearsDown() {
        // START goes foreground with the service title, takes sessionId from raw_sid and opens a
        // socket. STOP then drops the socket and the service stops itself.
        KeepAliveService service = start("elephantgram.web.START");
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.service_notification_title), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("s 1", service.sessionId);
        assertNotNull(service.socket);

        start("elephantgram.web.STOP");
        assertNull(service.socket);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startWithoutSessionStops() {
        // With raw_sid removed, START stops the service and leaves socket null.
        WebPrefs.provider.getWebPrefs(app).prefs.edit().remove("raw_sid").apply();
        KeepAliveService service = start("elephantgram.web.START");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.socket);
    }

    @Test
    public void socketEventsPostAndClearNotifications() throws Exception {
        // The second listener argument picks the event handled: 0 for a new message, 1 for an
        // incoming call and 2 for call end, as the payloads below show.
        KeepAliveService service = controller.get();
        // Sender 1 is this user's id, so this message posts nothing. Only the message from sender
        // 2 produces the one notification, titled with conversation 3's cached name.
        JSONObject own = new JSONObject("{\"conversationId\":3,\"message\":{\"sender_id\":1,\"content\":\"моё\"}}");
        new SocketEventListener(service, 0).call(new Object[] { own });
        JSONObject other = new JSONObject("{\"conversationId\":3,\"message\":{\"sender_id\":2,\"content\":\"привет\"}}");
        new SocketEventListener(service, 0).call(new Object[] { other });
        Notification message = awaitNotification();
        assertEquals("Команда", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("привет", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(nm).size());

        // An incoming call posts notification 200 titled with the conversation name, records
        // callId 9 as lastCallId and starts vibration.
        JSONObject call = new JSONObject("{\"callId\":9,\"conversationId\":3,\"callType\":\"voice\"}");
        new SocketEventListener(service, 1).call(new Object[] { call });
        assertEquals("Команда", shadowOf(nm).getNotification(200).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(9, service.lastCallId);
        assertTrue(shadowOf(AlertPlayer.provider.getAlertPlayer(app).vibrator).isVibrating());

        // An end event for call 9 while the state is incoming clears notification 200 and stops
        // vibration. It also resets the state to none and lastCallId to 0. Idling the main looper
        // runs the work posted there before these checks.
        CallState.state = "incoming";
        new SocketEventListener(service, 2).call(new Object[] { new JSONObject("{\"callId\":9}") });
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(200));
        assertFalse(shadowOf(AlertPlayer.provider.getAlertPlayer(app).vibrator).isVibrating());
        assertEquals("none", CallState.state);
        assertEquals(0, service.lastCallId);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, because the message notification may arrive
     * asynchronously. If none arrives, get(0) throws and the test fails.
     */
    private Notification awaitNotification() throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(50);
        }
        return shadowOf(nm).getAllNotifications().get(0);
    }
}
