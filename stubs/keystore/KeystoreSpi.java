// Stands in for the device's Android keystore; registered by the start command and the tests as the device would.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.SecretKey;

/** KeyStore holding SecretKey entries in a process-wide map by alias; nothing is persisted. */
public final class KeystoreSpi extends KeyStoreSpi {

    private static final class Slot {
        final SecretKey key;
        final Date created = new Date();
        Slot(SecretKey key) { this.key = key; }
    }

    private static final Map<String, Slot> ENTRIES = new ConcurrentHashMap<>();

    public KeystoreSpi() {}

    static void store(String alias, SecretKey key) { ENTRIES.put(alias, new Slot(key)); }

    @Override public void engineLoad(InputStream in, char[] password) {
        if (in != null) throw new UnsupportedOperationException("AndroidKeyStore loads only with null");
    }

    @Override public void engineStore(OutputStream out, char[] password) {
        throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
    }

    @Override public Key engineGetKey(String alias, char[] password) {
        Slot s = ENTRIES.get(alias);
        return s == null ? null : s.key;
    }

    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter prot) {
        Slot s = ENTRIES.get(alias);
        return s == null ? null : new KeyStore.SecretKeyEntry(s.key);
    }

    @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter prot)
            throws KeyStoreException {
        if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("only SecretKey entries");
        store(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
    }

    /**
     * Private keys are refused here with a KeyStoreException, unlike the Android keystore, which
     * also holds asymmetric key pairs with their certificate chains.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        if (!(key instanceof SecretKey)) throw new KeyStoreException("only SecretKey entries");
        store(alias, (SecretKey) key);
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("encoded keys are not supported");
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("certificates are not supported");
    }

    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

    @Override public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
    }

    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }

    @Override public int engineSize() { return ENTRIES.size(); }

    @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }

    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> type) {
        return ENTRIES.containsKey(alias) && type.isAssignableFrom(KeyStore.SecretKeyEntry.class);
    }

    @Override public Date engineGetCreationDate(String alias) {
        Slot s = ENTRIES.get(alias);
        return s == null ? null : new Date(s.created.getTime());
    }

    /**
     * Certificate lookups always give null in this stub, while the Android keystore returns the
     * certificate stored with each key-pair entry.
     */
    @Override public Certificate engineGetCertificate(String alias) { return null; }

    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
}
