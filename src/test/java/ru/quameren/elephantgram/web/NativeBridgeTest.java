/*
 * Tests NativeBridge, the object WebAppActivity registers on its WebView as EGNative. The activity
 * is started with open_conversation 7, and the bridge is taken from the shadow WebView. The calls
 * covered are notifications, cached conversation names, pending actions, and call states that
 * drive screen-on, vibration, call notification, audio mode and a wake lock, plus the crypto vault
 * export. Call-state changes are followed by idle so work posted to the main looper has run before
 * the asserts.
 */
package ru.quameren.elephantgram.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import app.messaging.*;
import java.security.KeyPair;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import testing.TestKeys;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ActivityController<WebAppActivity> controller;
    private NativeBridge bridge;

    @Before public void setUp() {
        // Installed before the activity starts, since the export test stores and reads the vault.
        keystore.KeystoreProvider.install();
        // The launch extra becomes the pending openConversation action that the pending-action
        // test reads back.
        controller = Robolectric.buildActivity(WebAppActivity.class,
                new Intent(app, WebAppActivity.class).putExtra("open_conversation", 7)).setup();
        bridge = (NativeBridge) shadowOf(controller.get().webView).getJavascriptInterface("EGNative");
    }

    @After public void tearDown() { testing.AppState.reset(); }

    @Test public void notifyOpensConversationAndCloseNotificationCancelsIt() {
        // The content intent opens conversation 7, matching tag msg-7. Closing by the same tag
        // cancels the notification and empties activeNotificationIds.
        bridge.notify("{\"title\":\"Ann\",\"body\":\"hi\",\"tag\":\"msg-7\"}");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(7, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("open_conversation", 0));
        bridge.closeNotification("msg-7");
        assertEquals(0, shadowOf(nm).size());
        assertTrue(NotificationHelper.activeNotificationIds.isEmpty());
    }

    /**
     * The broken JSON is ignored, so the earlier valid mapping for 7 still names the conversation.
     */
    @Test public void cacheConversationsKeepsOnlyValidJson() {
        bridge.cacheConversations("{\"7\":\"Team\"}");
        bridge.cacheConversations("{broken");
        assertEquals("Team", NotificationHelper.getConversationName(app, 7));
    }

    /**
     * The action built from the launch extra is returned once; after clearPendingAction an empty
     * string comes back, not null. setWebAlive(false) clears CallState.active.
     */
    @Test public void pendingActionIsConsumedAndClearedAndWebAliveSetsActive() {
        assertEquals("{\"action\":\"openConversation\",\"convoId\":7}", bridge.consumePendingAction());
        bridge.clearPendingAction();
        assertEquals("", bridge.consumePendingAction());
        bridge.setWebAlive(false);
        assertFalse(CallState.active);
    }

    @Test public void callStatesDriveScreenRingingNotificationAudioAndWakeLock() {
        // The service exists and the activity is paused, so the app is not in front and the
        // incoming call gets notification 200; the next test shows the resumed case.
        Robolectric.buildService(KeepAliveService.class).create();
        controller.pause();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // incoming keeps the screen on, vibrates and posts a call notification titled with
        // peerName. active removes that notification and stops vibration, keeps the screen on,
        // sets MODE_IN_COMMUNICATION and holds a wake lock. none, even with broken details, turns
        // screen-on off, restores MODE_NORMAL and releases the wake lock.
        bridge.setCallState("incoming", "{\"callId\":3,\"peerName\":\"Bob\"}");
        idle();
        assertTrue(controller.get().rootLayout.getKeepScreenOn());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals("Bob", shadowOf(nm).getNotification(200).extras.getString(Notification.EXTRA_TITLE));
        bridge.setCallState("active", "");
        idle();
        assertNull(shadowOf(nm).getNotification(200));
        assertTrue(controller.get().rootLayout.getKeepScreenOn());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        bridge.setCallState("none", "{broken");
        idle();
        assertFalse(controller.get().rootLayout.getKeepScreenOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * With the activity still resumed an incoming call vibrates but posts no notification 200, and
     * null details are accepted.
     */
    @Test public void incomingCallWhileAppIsShownRingsWithoutCallNotification() {
        Robolectric.buildService(KeepAliveService.class).create();
        bridge.setCallState("incoming", null);
        idle();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNull(shadowOf(nm).getNotification(200));
    }

    /**
     * The first export holds a key for user 5 and a non-key value under 6. The broken export after
     * it leaves the stored vault in place, so sender 9's message still decrypts with the ECDH
     * secret. An export whose only key has a blank d removes vault_v1.
     */
    @Test public void exportCryptoStoresReadableVaultKeepsItOnBadJsonDropsItWhenNoKeyLeft() throws Exception {
        KeyPair me = TestKeys.newKeyPair(), peer = TestKeys.newKeyPair();
        WebPrefs.provider.getWebPrefs(app).prefs.edit().putInt("my_user_id", 5).apply();
        MessagePreview.publicKeyCache.put(9, TestKeys.publicJwk(peer));
        bridge.exportCrypto(new JSONObject().put("5", TestKeys.privateJwk(me)).put("6", "x").toString());
        bridge.exportCrypto("{broken");
        String enc = TestKeys.encrypt(TestKeys.sharedSecret(peer, TestKeys.publicJwk(me)), "hello");
        JSONObject msg = new JSONObject().put("sender_id", 9);
        assertEquals("hello", MessagePreview.decryptContent(app, msg, enc));
        bridge.exportCrypto("{\"5\":{\"d\":\" \"}}");
        assertNull(app.getSharedPreferences("eg_crypto", 0).getString("vault_v1", null));
    }

    /**
     * Runs the tasks posted to the main looper, where call-state effects are applied.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
