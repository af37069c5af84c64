/*
 * Holds the lazy singletons of the web layer and the vault key in AndroidKeyStore. getWebPrefs and
 * getAlertPlayer use double-checked locking on each class's volatile static instance. They lock on
 * this provider object. getOrCreateVaultKey returns the key stored under a fixed alias, creating
 * it on first use.
 */
package app.messaging;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Одиночки веб-слоя (prefs, AlertPlayer) и ключ хранилища в AndroidKeyStore.
 */
public final class ServiceProvider {

    public static final ServiceProvider INSTANCE = new ServiceProvider();

    public static SecretKey getOrCreateVaultKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // A null protection parameter is passed for the lookup.
        KeyStore.Entry entry = store.getEntry("eg_web_vault_key", null);
        KeyStore.SecretKeyEntry existing =
                entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) entry : null;
        if (existing != null) return existing.getSecretKey();
        KeyGenerator gen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // AES key for GCM with no padding, usable for both encryption and decryption.
        gen.init(new KeyGenParameterSpec.Builder("eg_web_vault_key",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return gen.generateKey();

    }

    @NonNull
    public final WebPrefs getWebPrefs(@NonNull Context context) {
        // The first read takes no lock; the lock and the second read guard against two threads
        // both creating an instance.
        WebPrefs result = WebPrefs.instance;
        if (result == null) {
            synchronized (this) {
                result = WebPrefs.instance;
                if (result == null) {
                    result = new WebPrefs(context);
                    WebPrefs.instance = result;
                }
            }
        }
        return result;
    }

    @NonNull
    public final AlertPlayer getAlertPlayer(@NonNull Context context) {
        AlertPlayer result = AlertPlayer.instance;
        if (result == null) {
            synchronized (this) {
                result = AlertPlayer.instance;
                if (result == null) {
                    result = new AlertPlayer(context);
                    AlertPlayer.instance = result;
                }
            }
        }
        return result;
    }
}
