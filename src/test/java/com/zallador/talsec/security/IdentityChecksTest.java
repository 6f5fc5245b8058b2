package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IdentityChecksTest {
    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() {
        DeviceKeyStore.entries.clear();
    }

    @After
    public void tearDown() {
        Security.removeProvider("");
    }

    private void setDeviceSecure(boolean secure) {
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    @Test
    public void appIntegrityFindsAnotherSigningCertificate() throws Exception {
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};

        host.start(TestHost.config());

        assertTrue(host.flag(BitFlags.BitPosition.SIGNATURE_TAMPERED));
        assertEquals(1, host.broadcastsOf(host.holder.engine.components.hookDetector));
        // the clean answer can't be shown: the hash algorithm's name is blank, so no certificate's hash
        // can be made and every certificate, the expected one too, counts as another one
    }

    @Test
    public void lockScreenFindsADeviceWithoutOne() throws Exception {
        host.start(TestHost.config());
        GuardedRemover lockScreen = host.holder.engine.components.reportSender;

        assertFalse(host.flag(BitFlags.BitPosition.DEBUG_FLAG));
        assertEquals(1, host.broadcastsOf(lockScreen));

        setDeviceSecure(true);
        assertEquals(0, host.broadcastsOf(lockScreen));
        assertTrue(host.flag(BitFlags.BitPosition.DEBUG_FLAG));
    }

    @Test
    public void hardwareKeyIsMadeInTheDeviceKeyStoreAndFoundNotHardwareBacked() throws Exception {
        Security.addProvider(new DeviceProvider());
        setDeviceSecure(true);

        host.start(TestHost.config());

        assertTrue(DeviceKeyStore.entries.get(KeyStoreCipherFactory.ALIAS) instanceof KeyStore.SecretKeyEntry);
        assertFalse(host.flag(BitFlags.BitPosition.CHECK_ENABLED));
        host.broadcasts.clear();
        host.holder.engine.components.screenChecker.prepare();
        ShadowLooper.idleMainLooper();
        assertEquals(1, host.broadcasts.size());
        // the lock-screen key probe ran too and found the key still valid; neither its finding (a key
        // invalidated with the lock screen) nor a hardware-backed key can be shown: the cipher
        // transformation that tries the key is blank, so every use of the key fails first
        assertFalse(host.flag(BitFlags.BitPosition.LEGACY_FLAG));
    }

    @Test
    public void deviceBindingFindsAChangedDeviceId() throws Exception {
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        host.start(TestHost.config());
        SecurityTaskKeys binding = host.holder.engine.components.networkChecker;
        PublicKeyStore bound = new PublicKeyStore(host.app);

        assertEquals("device-2", bound.getStoredValue());
        assertEquals(0, host.broadcastsOf(binding));

        bound.storeValue("device-1");
        assertEquals(1, host.broadcastsOf(binding));
    }

    @Test
    public void deviceInfoAsksBiometricsAndPlayServices() throws Exception {
        shadowOf(host.app).grantPermissions("");

        host.start(TestHost.config());

        DeviceSecurityInfo info = host.holder.engine.dispatcher.sessionHandle.getSession();
        // the biometric manager answers once the (blank) permission is granted; its statuses are blank
        assertEquals("", info.getBiometricStatus());
        // Play services is not installed; an installed one would have to carry Google's signature
        assertFalse(info.getPlayServicesAvailable());
        shadowOf(host.app).denyPermissions("");
        assertNull(new DeviceSecurityInfo(host.app).getBiometricStatus());
    }

    /** The simulated device's key store, under the provider name that the code expects (blank). */
    public static final class DeviceProvider extends Provider {
        public DeviceProvider() {
            super("", "1", "");
            put("KeyStore." + KeyStoreCipherFactory.KEY_STORE, DeviceKeyStore.class.getName());
        }
    }

    /** Keeps its entries for the whole test, as the device's key store does. */
    public static final class DeviceKeyStore extends KeyStoreSpi {
        static final Map<String, KeyStore.Entry> entries = new HashMap<>();

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entries.get(alias);
        }
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            entries.put(alias, entry);
        }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
