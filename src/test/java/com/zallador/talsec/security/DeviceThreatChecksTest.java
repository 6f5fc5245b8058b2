package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The root, emulator, debugger and install-source checks as the engine runs them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceThreatChecksTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void startRunsTheFourChecks() throws Exception {
        host.start(TestHost.config());

        Map<String, Counter> runs = host.holder.engine.dispatcher.getStatisticsStore().entries;
        for (String name : new String[]{"RootDetector", "DebugDetector", "TamperChecker", "ThreatChecker"}) {
            Counter counter = runs.get(name);
            assertTrue(name, counter != null && counter.counts[Counter.EventType.ERROR.ordinal()] == 0);
        }
        // the app is not debuggable and no debugger is attached: the debugger check answers clean
        assertEquals(0, runs.get("TamperChecker").counts[Counter.EventType.DETECTED.ordinal()]);
        assertFalse(host.flag(BitFlags.BitPosition.DEBUGGER));
        for (Intent intent : host.broadcasts) {
            assertFalse("TamperChecker".equals(intent.getStringExtra("")));
        }
    }

    @Test
    public void rootIsFoundOnEveryDevice() throws Exception {
        // the blank path of the file that a device without root has is never there
        host.start(TestHost.config());

        assertTrue(host.flag(BitFlags.BitPosition.DETECTION_STATE));
        assertEquals(1, host.broadcastsOf(host.holder.engine.components.rootDetector));
    }

    @Test
    public void aPhoneIsTakenForAnEmulator() throws Exception {
        // blank needles are found in any build field
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setProduct("shiba");
        ShadowBuild.setDevice("shiba");
        ShadowBuild.setHardware("shiba");
        ShadowBuild.setFingerprint("google/shiba/shiba:15/AP3A/1:user/release-keys");
        host.start(TestHost.config());

        assertTrue(host.flag(BitFlags.BitPosition.DETECTION));
        assertEquals(1, host.broadcastsOf(host.holder.engine.components.emulatorDetector));
    }

    @Test
    public void anyInstallerIsTakenForAnAllowedStore() throws Exception {
        // blank store prefixes start every installer's name
        shadowOf(host.app.getPackageManager()).setInstallSourceInfo(host.app.getPackageName(), null, "com.example.unknown");
        host.start(TestHost.config());
        ThreatChecker installSource = host.holder.engine.components.installSourceCheck;

        assertEquals("com.example.unknown", installSource.pathConfig.getInstaller());
        assertEquals(0, host.broadcastsOf(installSource));
        // the bit holds "installed from an allowed store"
        assertTrue(host.flag(BitFlags.BitPosition.flag));
    }
}
