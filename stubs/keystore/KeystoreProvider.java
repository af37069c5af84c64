// Stands in for the device's Android keystore; registered by the start command and the tests as the device would.
package keystore;

import java.security.Provider;
import java.security.Security;

/** JCA provider named "AndroidKeyStore" offering KeyStore.AndroidKeyStore and KeyGenerator.AES. */
public final class KeystoreProvider extends Provider {

    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    public KeystoreProvider() {
        super(NAME, "1.0", "In-process stand-in for the Android keystore");
        put("KeyStore." + NAME, KeystoreSpi.class.getName());
        put("KeyGenerator.AES", KeystoreKeyGenerator.class.getName());
    }

    /**
     * Registers the provider once. A provider of the same name loaded by another class loader
     * (e.g. an earlier Robolectric sandbox) is replaced, so its service classes match this one's.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass() == KeystoreProvider.class) return;
        if (current != null) Security.removeProvider(NAME);
        Security.addProvider(new KeystoreProvider());
    }
}
