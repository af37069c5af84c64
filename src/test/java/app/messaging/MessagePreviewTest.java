/*
 * Tests that MessagePreview.buildPreviewText turns a message JSON into notification text: a label
 * per message type, the plain content, or decrypted text for encrypted messages. Setup stores user
 * 5's private key through NativeBridge.exportCrypto and caches sender 9's public key, so a direct
 * message can be opened with the ECDH secret between those two key pairs. Group messages instead
 * use a key put into groupKeyCache for conversation 12. The caches are static fields, so tearDown
 * calls AppState.reset between tests.
 */
package app.messaging;

import static org.junit.Assert.*;

import android.app.Application;
import java.security.KeyPair;
import java.security.SecureRandom;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.quameren.elephantgram.web.NativeBridge;
import ru.quameren.elephantgram.web.R;
import testing.TestKeys;

@RunWith(RobolectricTestRunner.class)
public class MessagePreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Two fresh key pairs: me plays the receiving user 5 and peer plays sender 9.
     */
    private final KeyPair me = TestKeys.newKeyPair(), peer = TestKeys.newKeyPair();

    @Before public void setUp() throws Exception {
        keystore.KeystoreProvider.install();
        // my_user_id 5 matches the "5" entry in the key JSON exported on the next line.
        WebPrefs.provider.getWebPrefs(app).prefs.edit().putInt("my_user_id", 5).putString("raw_sid", "s").apply();
        // Goes through the same bridge call the other tests use, which leaves the vault in the
        // eg_crypto preferences that the failure test later overwrites and checks.
        new NativeBridge(app, null).exportCrypto(new JSONObject().put("5", TestKeys.privateJwk(me)).toString());
        // With the peer's public JWK cached under id 9, any message whose sender_id is 9 can
        // derive the ECDH secret.
        MessagePreview.publicKeyCache.put(9, TestKeys.publicJwk(peer));
    }

    @After public void tearDown() { testing.AppState.reset(); }

    /**
     * Without message_type the content is shown as it is, while blank text and system messages
     * give null. An unknown type such as poll falls back to new_message. A file shows its filename
     * when the attachment has one and the generic file label when it does not.
     */
    @Test public void previewTextPerMessageType() throws Exception {
        assertEquals("hi", preview("{\"content\":\"hi\"}"));
        assertNull(preview("{\"message_type\":\"text\",\"content\":\" \"}"));
        assertEquals(s(R.string.notif_photo), preview("{\"message_type\":\"image\"}"));
        assertEquals(s(R.string.notif_video), preview("{\"message_type\":\"video\"}"));
        assertEquals(s(R.string.notif_video_circle), preview("{\"message_type\":\"video_circle\"}"));
        assertEquals(s(R.string.notif_voice), preview("{\"message_type\":\"audio\"}"));
        assertEquals("a.pdf", preview("{\"message_type\":\"file\",\"attachment\":{\"filename\":\"a.pdf\"}}"));
        assertEquals(s(R.string.notif_file), preview("{\"message_type\":\"file\",\"attachment\":{}}"));
        assertEquals(s(R.string.notif_sticker), preview("{\"message_type\":\"sticker\"}"));
        assertEquals(s(R.string.notif_gif), preview("{\"message_type\":\"gif\"}"));
        assertEquals(s(R.string.new_message), preview("{\"message_type\":\"poll\"}"));
        assertNull(preview("{\"message_type\":\"system\",\"content\":\"x\"}"));
    }

    @Test public void directMessageIsDecryptedWithVaultKey() throws Exception {
        // The peer encrypts with the secret from its private key and my public key, and ECDH
        // yields the same bytes from my private key and the peer's public key. Conversation 0
        // keeps any group key out of play.
        String enc = TestKeys.encrypt(TestKeys.sharedSecret(peer, TestKeys.publicJwk(me)), "hello");
        assertEquals("hello", encrypted(enc, 0));
    }

    /**
     * The ciphertext is made with a random key rather than the ECDH secret, so only the group key
     * cached for conversation 12 can open it.
     */
    @Test public void groupMessageIsDecryptedWithGroupKeyAfterDirectKeyFails() throws Exception {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        MessagePreview.groupKeyCache.put(12, key);
        assertEquals("hi all", encrypted(TestKeys.encrypt(key, "hi all"), 12));
    }

    /**
     * Each of three failing setups must give null and never the ciphertext: a wrong group key, an
     * exported private key whose d cannot be read, and a vault value that was not written by
     * exportCrypto.
     */
    @Test public void failedDecryptionGivesNullNeverCiphertext() throws Exception {
        byte[] other = new byte[32];
        new SecureRandom().nextBytes(other);
        String enc = TestKeys.encrypt(other, "secret");
        MessagePreview.groupKeyCache.put(12, new byte[32]);
        assertNull(encrypted(enc, 12));
        new NativeBridge(app, null).exportCrypto("{\"5\":{\"d\":\"%%\"}}");
        assertNull(encrypted(enc, 12));
        // Even after the correct group key is cached, an unreadable vault still gives null. The
        // final assertion checks that the unreadable vault_v1 entry has been removed.
        app.getSharedPreferences("eg_crypto", 0).edit().putString("vault_v1", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").apply();
        MessagePreview.groupKeyCache.put(12, other);
        assertNull(encrypted(enc, 12));
        assertNull(app.getSharedPreferences("eg_crypto", 0).getString("vault_v1", null));
    }

    /**
     * Builds a text message from sender 9 in the given conversation, with enc as
     * encrypted_content.
     */
    private String encrypted(String enc, int conversation) throws Exception {
        return preview(new JSONObject().put("message_type", "text").put("sender_id", 9)
                .put("conversation_id", conversation).put("encrypted_content", enc).toString());
    }

    /**
     * Parses json and passes it with the Robolectric application as the context.
     */
    private String preview(String json) throws Exception {
        return MessagePreview.buildPreviewText(app, new JSONObject(json));
    }

    private String s(int id) { return app.getString(id); }
}
