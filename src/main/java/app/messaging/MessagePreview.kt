/*
 * Turns an incoming message JSON into short notification text, decrypting text messages on the
 * device. buildPreviewText picks a label for each message type and, for text with
 * encrypted_content, calls decryptContent. decryptContent loads this user's EC private key from an
 * AES-GCM sealed preferences vault. It first tries an ECDH secret with the sender's public key,
 * then falls back to a per-conversation group key unwrapped with another user's public key.
 * fetchPublicKey and the two process-wide caches serve both paths, so later messages skip network
 * calls once keys are resolved.
 */
package app.messaging

import android.content.Context
import android.util.Base64
import android.util.Log
import util.decodeBase64
import util.decryptAesGcm
import util.ecdhSharedSecret
import util.padBase64
import util.parseEcPublicKey
import app.util.ApiUtils
import org.json.JSONObject
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import ru.quameren.elephantgram.web.R

object MessagePreview {

    // conversation_id -> group key
    @JvmField
    val groupKeyCache = ConcurrentHashMap<Int, ByteArray>()
    // userId -> public key
    @JvmField
    val publicKeyCache = ConcurrentHashMap<Int, String>()

    // Builds a display-ready plain-text preview for a notification.
    // Returns null if the message type is system or decryption fails.
    @JvmStatic
    fun buildPreviewText(context: Context, msg: JSONObject): String? {
        // A missing message_type is treated as text, so payloads without it still go through the
        // decryption branch.
        val messageType = msg.optString("message_type", "text")
        if (messageType == "system") return null

        return when (messageType) {
            "text" -> {
                val encryptedContent = msg.optString("encrypted_content")
                // Encrypted content takes priority: when it is present, the plain content field is
                // never consulted, even if decryption returns null.
                if (encryptedContent.isNotBlank()) {
                    try {
                        // Any exception from the crypto or network path is logged at debug level
                        // and becomes null, so the caller gets no preview rather than an
                        // exception.
                        decryptContent(context, msg, encryptedContent)
                    } catch (e: Exception) {
                        Log.d("EGWeb", "decrypt preview: ${e.message}")
                        null
                    }
                } else {
                    // Blank plain content becomes null, the same result as a failed decrypt.
                    msg.optString("content").takeIf { it.isNotBlank() }
                }
            }

            "image" -> context.getString(R.string.notif_photo)
            "video" -> context.getString(R.string.notif_video)
            "video_circle" -> context.getString(R.string.notif_video_circle)
            "audio" -> context.getString(R.string.notif_voice)
            "file" -> {
                val attachment = msg.optJSONObject("attachment")
                // A non-blank filename is shown as is; a missing attachment object or a blank name
                // falls back to the generic file label.
                val fileName = attachment?.optString("filename")?.takeIf { it.isNotBlank() }
                fileName ?: context.getString(R.string.notif_file)
            }

            "sticker" -> context.getString(R.string.notif_sticker)
            "gif" -> context.getString(R.string.notif_gif)
            else -> context.getString(R.string.new_message)
        }
    }

    // ── Crypto ───────────────────────────────────────────────────────────────

    @JvmStatic
    fun decryptContent(context: Context, msg: JSONObject, encryptedContent: String): String? {
        // The default of 0 when no id is stored means no signed-in user, so nothing can be
        // decrypted.
        val myUserId = WebPrefs.provider.getWebPrefs(context).prefs.getInt("my_user_id", 0)
        if (myUserId <= 0) return null

        // Device key record of this user from the encrypted vault; a vault that fails to decrypt is dropped
        val deviceKeyJson = synchronized(ServiceProvider.INSTANCE) {
            // The whole read runs while holding the monitor of ServiceProvider.INSTANCE, so it is
            // serialized with any other code that locks the same object.
            val stored = context.getSharedPreferences("eg_crypto", Context.MODE_PRIVATE).getString("vault_v1", null)
            if (stored == null) {
                null
            } else {
                try {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    // The stored blob is the 12-byte IV followed by the ciphertext
                    val sealed = Base64.decode(stored, Base64.NO_WRAP)
                    // The spec uses a 128-bit tag and takes bytes 0 to 11 as the IV; doFinal then
                    // decrypts from offset 12, so a blob shorter than 12 bytes throws and lands in
                    // the catch.
                    cipher.init(Cipher.DECRYPT_MODE, ServiceProvider.getOrCreateVaultKey(), GCMParameterSpec(128, sealed, 0, 12))
                    val plain = cipher.doFinal(sealed, 12, sealed.size - 12)
                    // The vault is a JSON object keyed by user id as a string; a missing entry
                    // yields null, and the elvis then returns null from the method.
                    JSONObject(String(plain, Charsets.UTF_8)).optJSONObject(myUserId.toString())
                } catch (e: Exception) {
                    Log.w("EGWeb", "CryptoVault.read: ${e.message}")
                    // After removal, every later call finds no vault and returns null until the
                    // preference is written again.
                    context.getSharedPreferences("eg_crypto", Context.MODE_PRIVATE).edit().remove("vault_v1").apply()
                    null
                }
            }
        } ?: return null

        val deviceKey = run {
            // The d field is the private scalar in base64url; whitespace is stripped and padding
            // restored before decoding.
            val d = java.util.Base64.getUrlDecoder().decode(deviceKeyJson.getString("d").filterNot { it.isWhitespace() }.padBase64())
            val ecSpec = ECGenParameterSpec("secp256r1")
            val ecParams = AlgorithmParameters.getInstance("EC").apply { init(ecSpec) }.getParameterSpec(ECParameterSpec::class.java)
            // BigInteger(1, d) reads the bytes as an unsigned big-endian number, so a first byte
            // of 0x80 or above does not make the scalar negative.
            KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, d), ecParams)) as ECPrivateKey
        }

        // Missing ids default to 0: a sender of 0 makes fetchPublicKey return null, and a
        // conversation of 0 skips the group path.
        val conversationId = msg.optInt("conversation_id", 0)
        val senderId = msg.optInt("sender_id", 0)

        // Direct chat: shared secret with the sender's public key
        val senderPublicKey = fetchPublicKey(context, senderId)
        if (senderPublicKey != null) {
            try {
                // Any failure here, such as a tag mismatch on a group-encrypted message, falls
                // through to the group path instead of ending the method.
                val sharedSecret = deviceKey.ecdhSharedSecret(parseEcPublicKey(senderPublicKey))
                return decryptAesGcm(sharedSecret, encryptedContent)
            } catch (e: Exception) { /* peer decryption failed, try group flow */ }
        }

        // Group chat: wrapped group key -> message
        if (conversationId > 0) {
            // groupKeyCache maps conversation id to the unwrapped group key.
            // Only successful unwraps are stored, so a failed unwrap is retried with a fresh fetch
            // on the next message.
            var groupKey = groupKeyCache[conversationId]
            if (groupKey == null) {
                val sid = WebPrefs.provider.getWebPrefs(context).rawSid
                if (sid != null) {
                    // The response lists wrapped group keys; only the first entry whose
                    // conversation_id matches is used.
                    val keysDoc = ApiUtils.getJson(context, sid, "/api/group-keys")
                    val keyRecord = keysDoc?.optJSONArray("keys")?.let { arr ->
                        (0 until arr.length()).firstNotNullOfOrNull { idx ->
                            val entry = arr.optJSONObject(idx) ?: return@firstNotNullOfOrNull null
                            if (entry.optInt("conversation_id") == conversationId) entry else null
                        }
                    }
                    if (keyRecord != null) {
                        // wrapped_by names the user whose public key, combined with this device
                        // key, gives the ECDH secret that sealed the group key.
                        val wrappedBy = keyRecord.optInt("wrapped_by")
                        val wrappedByPublicKey = fetchPublicKey(context, wrappedBy)
                        if (wrappedByPublicKey != null) {
                            groupKey = try {
                                val sharedSecret = deviceKey.ecdhSharedSecret(parseEcPublicKey(wrappedByPublicKey))
                                val wrappedKey = keyRecord.optString("wrapped_key")
                                // The unwrapped payload is itself base64 text; it is decoded to
                                // raw bytes, and any length other than 32 throws, so it is handled
                                // like a decryption failure.
                                decodeBase64(decryptAesGcm(sharedSecret, wrappedKey))
                                    .also { if (it.size != 32) throw IllegalArgumentException("group key must be 32 bytes") }
                            } catch (e: Exception) {
                                null
                            }
                            if (groupKey != null) {
                                groupKeyCache[conversationId] = groupKey
                            }
                        }
                    }
                }
            }
            if (groupKey != null) {
                return try {
                    // A failed group decrypt returns null at once; there is no further fallback.
                    decryptAesGcm(groupKey, encryptedContent)
                } catch (e: Exception) {
                    null
                }
            }
        }

        // Reached when neither the direct nor the group path produced text.
        return null
    }

    @JvmStatic
    fun fetchPublicKey(context: Context, userId: Int): String? {
        // Non-positive ids are rejected before the cache or network is touched.
        if (userId <= 0) return null
        // publicKeyCache maps user id to that user's public key string. Missing
        // or blank keys are never cached, so they are requested again each time.
        publicKeyCache[userId]?.let { return it }

        val sid = WebPrefs.provider.getWebPrefs(context).rawSid ?: return null
        val ids = listOf(userId)
        var keys: Map<Int, String> = emptyMap()
        if (ids.isNotEmpty()) {
            // The query carries the single requested id; the response's keys object maps id
            // strings to key strings.
            val response = ApiUtils.getJson(context, sid, "/api/users/keys?ids=" + ids.joinToString(","))
            val keysObj = response?.optJSONObject("keys")
            if (keysObj != null) {
                val parsed = HashMap<Int, String>()
                keys = parsed
                for (name in keysObj.keys()) {
                    // Names that do not parse as integers are skipped.
                    val id = name.toString().toIntOrNull() ?: continue
                    val value = keysObj.optString(id.toString())
                    if (!value.isBlank()) {
                        parsed[id] = value
                    }
                }
            }
        }
        // Only a non-blank key for the requested id is cached and returned; an absent response or
        // entry gives null.
        val key = keys[userId] ?: return null
        publicKeyCache[userId] = key
        return key
    }
}
