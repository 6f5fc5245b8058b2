package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.pm.Signature;
import android.provider.Settings;

import device.keystore.DeviceKeyStore;

import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IdentityChecksTest {
    @Rule
    public final TestHost host = new TestHost();

    private void setDeviceSecure(boolean secure) {
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    @Test
    public void appIntegrityFindsAnotherSigningCertificate() throws Exception {
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};

        host.start(TestHost.config());

        assertTrue(host.flag(BitFlags.BitPosition.SIGNATURE_TAMPERED));
        assertEquals(1, host.broadcastsOf(host.holder.engine.components.appIntegrityChecker));
        // the clean answer can't be shown: the hash algorithm's name is blank, so no certificate's hash
        // can be made and every certificate, the expected one too, counts as another one
    }

    @Test
    public void lockScreenFindsADeviceWithoutOne() throws Exception {
        host.start(TestHost.config());
        GuardedRemover lockScreen = host.holder.engine.components.lockScreenCheck;

        assertFalse(host.flag(BitFlags.BitPosition.DEBUG_FLAG));
        assertEquals(1, host.broadcastsOf(lockScreen));

        setDeviceSecure(true);
        assertEquals(0, host.broadcastsOf(lockScreen));
        assertTrue(host.flag(BitFlags.BitPosition.DEBUG_FLAG));
    }

    @Test
    public void hardwareKeyIsMadeInTheDeviceKeyStoreAndFoundNotHardwareBacked() throws Exception {
        setDeviceSecure(true);

        host.start(TestHost.config());

        assertTrue(DeviceKeyStore.entries.get(KeyStoreCipherFactory.ALIAS) instanceof KeyStore.SecretKeyEntry);
        assertFalse(host.flag(BitFlags.BitPosition.CHECK_ENABLED));
        host.broadcasts.clear();
        host.holder.engine.components.hardwareKeyCheck.prepare();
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
        SecurityTaskKeys binding = host.holder.engine.components.deviceBindingCheck;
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
}
