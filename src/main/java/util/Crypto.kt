package util

import org.json.JSONObject
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val GCM_IV_BYTES = 12
private const val GCM_TAG_BITS = 128

/** Appends '=' until the length is a multiple of 4. */
fun String.padBase64(): String {
    val rem = length % 4
    return if (rem == 0) this else this + "=".repeat(4 - rem)
}

/** Standard base64 decoding that tolerates whitespace and missing padding. */
fun decodeBase64(text: String): ByteArray =
    Base64.getDecoder().decode(text.filterNot { it.isWhitespace() }.padBase64())

private fun decodeBase64Url(text: String): ByteArray =
    Base64.getUrlDecoder().decode(text.filterNot { it.isWhitespace() }.trimEnd('=').padBase64())

private fun p256Params(): ECParameterSpec =
    AlgorithmParameters.getInstance("EC")
        .apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)

/** Parses a P-256 public key given as a JWK JSON string with base64url "x" and "y". */
fun parseEcPublicKey(jwk: String): ECPublicKey {
    val obj = JSONObject(jwk)
    val kty = obj.optString("kty", "EC")
    require(kty == "EC") { "unsupported kty: $kty" }
    val crv = obj.optString("crv", "P-256")
    require(crv == "P-256") { "unsupported crv: $crv" }
    val x = BigInteger(1, decodeBase64Url(obj.getString("x")))
    val y = BigInteger(1, decodeBase64Url(obj.getString("y")))
    val spec = ECPublicKeySpec(ECPoint(x, y), p256Params())
    return KeyFactory.getInstance("EC").generatePublic(spec) as ECPublicKey
}

/** ECDH shared secret (32 bytes for P-256) between this private key and [publicKey]. */
fun ECPrivateKey.ecdhSharedSecret(publicKey: ECPublicKey): ByteArray {
    val agreement = KeyAgreement.getInstance("ECDH")
    agreement.init(this)
    agreement.doPhase(publicKey, true)
    return agreement.generateSecret()
}

/** Decrypts base64(iv[12] || ciphertext || tag[16]) with AES-GCM and returns the UTF-8 plaintext. */
fun decryptAesGcm(key: ByteArray, text: String): String {
    val data = decodeBase64(text)
    require(data.size >= GCM_IV_BYTES + GCM_TAG_BITS / 8) { "ciphertext too short" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(key, "AES"),
        GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_BYTES),
    )
    val plain = cipher.doFinal(data, GCM_IV_BYTES, data.size - GCM_IV_BYTES)
    return String(plain, Charsets.UTF_8)
}
