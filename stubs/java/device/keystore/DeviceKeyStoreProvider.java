/*
 * Stand-in for the device's key store, which belongs to the host device and is not here under
 * Robolectric: a security provider under the name that the library compares with (blank), serving
 * the key store type AndroidKeyStore from memory. A host registers it with Security.addProvider
 * before it starts the protection, as a device has it registered. See the README.
 */
package device.keystore;

import java.security.Provider;

public final class DeviceKeyStoreProvider extends Provider {
    public DeviceKeyStoreProvider() {
        super("", "1", "");
        put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
    }
}
