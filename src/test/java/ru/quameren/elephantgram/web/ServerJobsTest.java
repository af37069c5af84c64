/*
 * Runs the app's server-facing parts (the web activity, the keep-alive watcher, the push service
 * and the call-action receiver) under Robolectric against a real node server that is started once
 * for the whole class. Each test logs in users through HTTP, seeds the app's shared preferences as
 * a signed-in device would hold them, and drives conversations, messages and calls as the other
 * users. It then checks the results in the shadow NotificationManager, the Vibrator or the
 * server's own answers. Work posted by socket threads is awaited by polling the main looper. After
 * every test the watcher is destroyed and static app state is cleared.
 */
package ru.quameren.elephantgram.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.CookieManager;
import app.messaging.ServiceProvider;
import app.messaging.WebPrefs;
import app.util.ApiUtils;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import push.PushApp;
import push.PushSupport;
import testing.AppState;
import testing.StandInServer;
import testing.TestKeys;

/** The app's server jobs against the stand-in server (node stubs/server/server.js). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Shared by every test in the class, so each test's data stays apart only because login gives
     * every user a fresh random name.
     */
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startWatcher, so tearDown destroys a service just in the tests that started one.
     */
    private ServiceController<KeepAliveService> watcher;

    @BeforeClass public static void startServer() throws Exception { server = StandInServer.start(); }
    @AfterClass public static void stopServer() throws Exception { if (server != null) server.stop(); }

    @After public void tearDown() {
        if (watcher != null) watcher.destroy();
        AppState.reset();
    }

    @Test public void activityPicksUpSessionFromCookie() throws Exception {
        JSONObject alice = login("alice");
        String sid = alice.getString("sid");
        // Leaves the session cookie that a page login would leave, for the activity to find and
        // copy into raw_sid.
        CookieManager.getInstance().setCookie(server.origin(), "sid=" + sid + "; Path=/");
        Intent launch = new Intent(app, WebAppActivity.class).putExtra("server", server.origin());
        Robolectric.buildActivity(WebAppActivity.class, launch).setup();
        assertTrue(PushSupport.fcmReady);
        assertEquals(sid, prefs().getString("raw_sid", null));
        assertTrue(prefs().getBoolean("service_enabled", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        assertEquals("elephantgram.web.START", started.getAction());
        // The user id is filled in later from a server reply, so it has to be polled for rather
        // than read at once.
        await("user id", () -> prefs().getInt("my_user_id", 0) == alice.getInt("id"));
        String token = new JSONObject().put("token", PushApp.getToken().result).put("platform", "android").toString();
        // The match is a substring check on the array's JSON text, so it holds only if the server
        // writes each entry with the fields token then platform and nothing between them.
        await("push token", () -> as(alice, "GET", "/api/push/tokens", null).getJSONArray("tokens").toString().contains(token));
    }

    @Test public void watcherNotifiesMessagesAndCalls() throws Exception {
        JSONObject alice = login("alice"), bob = login("bob");
        // Bob's unnamed conversation with Alice is the direct one; Alice's named one also holds
        // Bob.
        int direct = conversation(bob, null, alice), team = conversation(alice, "Team", bob);
        session(alice);
        startWatcher();
        await("user id", () -> prefs().getInt("my_user_id", 0) == alice.getInt("id"));
        JSONObject names = new JSONObject(prefs().getString("conversation_names", null));
        // An unnamed direct conversation is listed under the other member's username, and a named
        // one under its name.
        assertEquals(bob.getString("username"), names.getString("" + direct));
        assertEquals("Team", names.getString("" + team));
        send(alice, team, "content", "my own");
        send(bob, direct, "content", "hi alice");
        Notification note = awaitText(direct, "hi alice");
        assertEquals(bob.getString("username"), title(note));
        // Alice's own message in Team must leave no notification under Team's id, while Bob's
        // message did produce one.
        assertNull(notes().getNotification(noteId(team)));

        int call = startCall(bob, direct, "voice");
        // Id 200 holds the incoming-call notification, and the ring counts as vibration only, as
        // ringing() notes.
        await("call notification", () -> notes().getNotification(200) != null && ringing());
        Notification ring = notes().getNotification(200);
        assertEquals(bob.getString("username"), title(ring));
        assertEquals(app.getString(R.string.incoming_voice), text(ring));
        as(bob, "POST", "/api/calls/" + call + "/end", null);
        // Ending the call on the server must both remove the call notification and stop the
        // vibration.
        await("call end", () -> notes().getNotification(200) == null && !ringing());
    }

    @Test public void encryptedMessagesShowPlainText() throws Exception {
        JSONObject alice = login("alice"), bob = login("bob"), carol = login("carol");
        KeyPair aliceKeys = TestKeys.newKeyPair(), bobKeys = publish(bob), carolKeys = publish(carol);
        int direct = conversation(bob, null, alice), group = conversation(carol, "Team", alice, bob);
        // A random 32-byte AES key for the group, which Carol then wraps for Alice with the ECDH
        // secret of Carol's private key and Alice's public key.
        byte[] groupKey = new byte[32];
        new SecureRandom().nextBytes(groupKey);
        String wrapped = TestKeys.encrypt(TestKeys.sharedSecret(carolKeys, TestKeys.publicJwk(aliceKeys)),
                Base64.getEncoder().encodeToString(groupKey));
        // Stores the wrapped key on the server for Alice's app to fetch and unwrap with her own
        // private key.
        as(carol, "POST", "/api/group-keys", new JSONObject().put("conversation_id", group)
                .put("keys", new JSONArray().put(new JSONObject().put("user_id", alice.getInt("id")).put("wrapped_key", wrapped))));
        vault(alice, aliceKeys);
        session(alice);
        startWatcher();
        // Direct messages are sealed with the raw ECDH secret of Bob and Alice, which Alice's app
        // can derive from the vault key and Bob's published public key.
        sendEncrypted(bob, direct, TestKeys.sharedSecret(bobKeys, TestKeys.publicJwk(aliceKeys)), "direct secret");
        awaitText(direct, "direct secret");
        sendEncrypted(bob, group, groupKey, "group secret");
        awaitText(group, "group secret");
        // Sealed with a key Alice holds neither as the pair secret nor as the group key, so
        // decryption fails and the generic new-message text is shown instead.
        sendEncrypted(bob, direct, new byte[32], "nobody can read this");
        awaitText(direct, app.getString(R.string.new_message));
    }

    @Test public void pushedMessageGetsFetchedPreview() throws Exception {
        JSONObject alice = login("alice"), bob = login("bob");
        KeyPair aliceKeys = TestKeys.newKeyPair(), bobKeys = publish(bob);
        int direct = conversation(bob, null, alice);
        // The message already exists before the push arrives; the push carries only its ids, so
        // the app must fetch it and decrypt it itself.
        int message = sendEncrypted(bob, direct, TestKeys.sharedSecret(bobKeys, TestKeys.publicJwk(aliceKeys)), "pushed secret");
        vault(alice, aliceKeys);
        session(alice);
        // The name is seeded by hand because no watcher runs here to load conversation names.
        prefs().edit().putString("conversation_names", new JSONObject().put("" + direct, "Bob").toString()).commit();
        // Holding the vault's lock keeps the fetched message's decryption waiting, so the generic text can be seen
        synchronized (ServiceProvider.INSTANCE) {
            // The push runs synchronously in this thread, so the first notification is already
            // present when the next line reads it.
            push("type", "message", "conversationId", "" + direct, "messageId", "" + message);
            Notification first = notes().getNotification(noteId(direct));
            assertEquals("Bob", title(first));
            assertEquals(app.getString(R.string.new_message), text(first));
        }
        // Once the lock is released, the same notification id is updated to the decrypted text and
        // keeps the title.
        assertEquals("Bob", title(awaitText(direct, "pushed secret")));
    }

    @Test public void declineActionTellsServer() throws Exception {
        JSONObject alice = login("alice"), bob = login("bob");
        int direct = conversation(bob, null, alice);
        int call = startCall(bob, direct, "video");
        session(alice);
        // A call push with no running watcher must still show the ring notification under id 200.
        push("type", "call", "callId", "" + call, "conversationId", "" + direct, "callerName", "Bob");
        Notification ring = notes().getNotification(200);
        assertEquals(app.getString(R.string.decline), ring.actions[1].title.toString());
        // Takes the intent saved in the decline action's PendingIntent and hands it straight to
        // the receiver, as tapping the action would.
        Intent decline = shadowOf(ring.actions[1].actionIntent).getSavedIntent();
        new CallActionReceiver().onReceive(app, decline);
        assertNull(notes().getNotification(200));
        // The receiver reports the decline to the server asynchronously, so Bob's view of the call
        // is polled until its status reads declined.
        await("declined", () -> "declined".equals(as(bob, "GET", "/api/calls/" + call, null).getJSONObject("call").get("status")));
    }

    private static JSONObject login(String name) throws Exception {
        // An 8-character random suffix keeps users distinct across tests sharing one server; the
        // name is added to the result because login returns only id and sid.
        String username = name + "-" + UUID.randomUUID().toString().substring(0, 8);
        return server.login(username).put("username", username);
    }

    private static int conversation(JSONObject owner, String name, JSONObject... members) throws Exception {
        JSONArray ids = new JSONArray();
        for (JSONObject m : members) ids.put(m.getInt("id"));
        // putOpt leaves out a null name, which makes the conversation an unnamed direct one.
        JSONObject body = new JSONObject().put("member_ids", ids).putOpt("name", name);
        return as(owner, "POST", "/api/conversations", body).getJSONObject("conversation").getInt("id");
    }

    private static JSONObject as(JSONObject user, String method, String path, JSONObject body) throws Exception {
        // Acts as the given user by sending that user's session id as the sid cookie.
        return server.call(method, path, user.getString("sid"), body);
    }

    private static int send(JSONObject from, int conversation, String field, String value) throws Exception {
        // field selects between plain content and encrypted_content.
        return as(from, "POST", "/api/conversations/" + conversation + "/messages", new JSONObject().put(field, value))
                .getJSONObject("message").getInt("id");
    }

    private static int sendEncrypted(JSONObject from, int conversation, byte[] key, String text) throws Exception {
        return send(from, conversation, "encrypted_content", TestKeys.encrypt(key, text));
    }

    private static int startCall(JSONObject caller, int conversation, String type) throws Exception {
        JSONObject body = new JSONObject().put("conversation_id", conversation).put("call_type", type);
        return as(caller, "POST", "/api/calls", body).getJSONObject("call").getInt("id");
    }

    /** A push as the push SDK stand-in delivers it: the data as the intent's extras. */
    private static void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // data holds key and value pairs in turn; an odd count throws on the missing value.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // startCommand runs onStartCommand at once, which hands the extras to the app's
        // onMessageReceived before the call returns.
        Robolectric.buildService(EgMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static KeyPair publish(JSONObject user) throws Exception {
        KeyPair keys = TestKeys.newKeyPair();
        // Publishes the public key as JWK so that other clients can derive the pair secret, and
        // keeps the private half for sealing.
        as(user, "PUT", "/api/keys", new JSONObject().put("public_key", TestKeys.publicJwk(keys)));
        return keys;
    }

    /** The device key in the vault as the page stores it, and the user id. */
    private void vault(JSONObject user, KeyPair keys) throws Exception {
        // Registers the keystore provider as a device would have it, before exportCrypto writes
        // the vault.
        keystore.KeystoreProvider.install();
        // exportCrypto gets a JSON map from the user id to the private JWK, the shape this helper
        // uses for the page's export.
        new NativeBridge(app, null).exportCrypto(new JSONObject().put(user.getString("id"), TestKeys.privateJwk(keys)).toString());
        prefs().edit().putInt("my_user_id", user.getInt("id")).commit();
    }

    private void session(JSONObject user) throws Exception {
        // Writes the same origin, raw_sid and service_enabled that the activity stored in the
        // cookie test.
        prefs().edit().putString("server_origin", server.origin()).putString("raw_sid", user.getString("sid"))
                .putBoolean("service_enabled", true).commit();
    }

    private void startWatcher() throws Exception {
        watcher = Robolectric.buildService(KeepAliveService.class, new Intent().setAction("elephantgram.web.START"))
                .create().startCommand(0, 1);
        KeepAliveService service = watcher.get();
        // Waits until the socket is connected and names are loaded, so that messages sent
        // afterwards reach a watcher that is already listening.
        await("watcher connected", () -> service.socket != null && service.socket.connected()
                && prefs().getString("conversation_names", null) != null);
    }

    private SharedPreferences prefs() { return WebPrefs.provider.getWebPrefs(app).prefs; }
    private ShadowNotificationManager notes() { return shadowOf(app.getSystemService(NotificationManager.class)); }
    // The ring's vibration: Robolectric gives no default ringtone to play
    private boolean ringing() { return shadowOf(app.getSystemService(Vibrator.class)).isVibrating(); }
    private static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }
    private static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }
    /**
     * The per-conversation message notification id, built from a msg-<conversation> tag through
     * ApiUtils.
     */
    private static int noteId(int conversation) { return ApiUtils.notificationId(ApiUtils.parseMessageId("msg-" + conversation)); }

    private Notification awaitText(int conversation, String text) throws Exception {
        await("notification \"" + text + "\"", () -> {
            Notification n = notes().getNotification(noteId(conversation));
            return n != null && text.equals(text(n));
        });
        return notes().getNotification(noteId(conversation));
    }

    /** Idles the main looper (where socket threads' work lands) until check holds; at most 10 s. */
    private static void await(String what, Callable<Boolean> check) throws Exception {
        // The 10-second deadline gives at most about 500 rounds of idle, check and 20 ms sleep;
        // idling comes before each check so queued work runs first.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
