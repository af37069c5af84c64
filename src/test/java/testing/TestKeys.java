/*
 * Makes P-256 key pairs and writes them as JWK JSON, with d added only for the private form. It
 * derives ECDH secrets by reading the peer's public JWK with the app's own parser. It seals text
 * with AES-GCM using a fresh 12-byte IV and a 128-bit tag.
 */
package testing;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

/** P-256 keys as JWK, and AES-GCM base64(iv[12] || ciphertext || tag) as the app reads it. */
public final class TestKeys {
    private TestKeys() {}

    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            return gen.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static String publicJwk(KeyPair kp) { return jwk(kp, false).toString(); }

    public static JSONObject privateJwk(KeyPair kp) { return jwk(kp, true); }

    public static byte[] sharedSecret(KeyPair mine, String theirPublicJwk) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(mine.getPrivate());
            // Parsing the peer's key with the app's own code checks the JWK written here against
            // what the app accepts.
            ka.doPhase(util.CryptoKt.parseEcPublicKey(theirPublicJwk), true);
            // The raw 32-byte ECDH secret is returned without any derivation step, and callers use
            // it directly as an AES-256 key.
            return ka.generateSecret();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static String encrypt(byte[] key, String plain) {
        try {
            byte[] iv = new byte[12];
            // A fresh random IV for each call, so sealing the same text twice gives different
            // output.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // doFinal returns the ciphertext followed by the 16-byte tag, which goes after the IV.
            byte[] sealed = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static JSONObject jwk(KeyPair kp, boolean withD) {
        ECPublicKey pub = (ECPublicKey) kp.getPublic();
        try {
            JSONObject o = new JSONObject().put("kty", "EC").put("crv", "P-256")
                    .put("x", b64url(pub.getW().getAffineX())).put("y", b64url(pub.getW().getAffineY()));
            return withD ? o.put("d", b64url(((ECPrivateKey) kp.getPrivate()).getS())) : o;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String b64url(BigInteger n) {
        // toByteArray may add a sign byte, giving 33 bytes, or give fewer than 32 bytes for a
        // small value; the bytes are copied right-aligned into 32. For example, 33 raw bytes give
        // len 32 and drop raw[0], while 31 bytes leave out[0] as zero.
        byte[] raw = n.toByteArray(), out = new byte[32];
        int len = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - len, out, 32 - len, len);
        // 32 bytes in unpadded base64url always make 43 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }
}
