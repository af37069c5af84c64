// Stands in for the device's Android keystore; registered by the start command and the tests as the device would.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** AES KeyGenerator: makes a random key, stores it under the spec's alias and returns it. */
public final class KeystoreKeyGenerator extends KeyGeneratorSpi {

    private String alias;
    private int keySize;
    private SecureRandom random;

    public KeystoreKeyGenerator() {}

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        int size = spec.getKeySize() <= 0 ? 256 : spec.getKeySize();
        if (size != 128 && size != 192 && size != 256) {
            throw new InvalidAlgorithmParameterException("unsupported AES key size: " + size);
        }
        String name = spec.getKeystoreAlias();
        if (name == null || name.isEmpty()) throw new InvalidAlgorithmParameterException("alias required");
        this.alias = name;
        this.keySize = size;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
    }

    @Override protected void engineInit(int keysize, SecureRandom random) {
        throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
    }

    @Override protected SecretKey engineGenerateKey() {
        if (alias == null) throw new IllegalStateException("not initialized");
        byte[] bytes = new byte[keySize / 8];
        random.nextBytes(bytes);
        // Here the generated key is a plain SecretKeySpec whose bytes getEncoded hands out, unlike
        // the Android keystore, whose keys stay inside the keystore and expose no key material.
        SecretKey key = new SecretKeySpec(bytes, "AES");
        KeystoreSpi.store(alias, key);
        return key;
    }
}
