/*
 * Covers the engine's building blocks: bit flags persisted through SecurePrefs, the codes
 * SecurityConfigProvider derives from the prod flag, how a checker treats a failing probe, and the
 * checked encoding of native string answers. The last two use the TimeChecker of a started engine.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void flagsPersistBitByBitAcrossStores() {
        // A second BitFlags over a fresh SecurePrefs for the same app shows the bits survived in
        // storage.
        BitFlags flags = new BitFlags(new SecurePrefs(host.app));
        flags.updateFlag(BitFlags.BitPosition.DEBUGGER, true);
        flags.updateFlag(BitFlags.BitPosition.DETECTION, true);
        // Setting DETECTION and clearing it again leaves only DEBUGGER, which lands as bit 3 of
        // the second byte: {0, 8}.
        flags.updateFlag(BitFlags.BitPosition.DETECTION, false);

        BitFlags reloaded = new BitFlags(new SecurePrefs(host.app));
        assertArrayEquals(new byte[]{0, 1 << 3}, reloaded.bits);
    }

    @Test
    public void configCodesDependOnTheProdFlag() {
        // TestHost.config() yields b() of 1 and no developer-options code.
        ConfigProvider.SecurityInfo prod = new SecurityConfigProvider(TestHost.config()).getSecurityInfo();
        assertEquals(Integer.valueOf(1), prod.b());
        assertNull(prod.developerOptionsCode());
        // The same provider with isProd false yields 0 for both codes.
        ConfigProvider.SecurityInfo dev = new SecurityConfigProvider(new com.zallador.talsec_security.security.api.TalsecConfig(
                "p", new String[0], null, new String[0], false)).getSecurityInfo();
        assertEquals(Integer.valueOf(0), dev.b());
        assertEquals(Integer.valueOf(0), dev.developerOptionsCode());
    }

    @Test
    public void failingCheckCountsAsErrorAndAnswersClean() throws Exception {
        SecurityEngineHolder holder = host.start(TestHost.config());
        TimeChecker check = holder.engine.components.timeChecker;

        // A probe that throws must not count as a finding.
        CheckResult result = check.evaluate(() -> {
            throw new IllegalStateException("broken");
        });

        // The result is neither detected nor recorded, and the failure shows only as one error in
        // the statistics.
        assertFalse(result.isDetected());
        assertFalse(result.shouldRecord());
        JSONObject counts = holder.engine.dispatcher.getStatisticsStore().toJson().getJSONObject("TimeChecker");
        assertEquals(1, counts.getInt("error"));
    }

    @Test
    public void nativeAnswersAreCheckedBeforeUse() throws Exception {
        SecurityEngineHolder holder = host.start(TestHost.config());
        TimeChecker check = holder.engine.components.timeChecker;
        // Encodes two strings with the pair of byte parameters 3 and 7; decoding with the same
        // pair gives them back.
        byte[] answer = check.encodeStrings(new String[]{"a", "b"}, (byte) 3, (byte) 7);

        assertArrayEquals(new String[]{"a", "b"}, check.decodeStrings(answer, (byte) 3, (byte) 7, "tag"));
        // Flipping the low bit of the first byte corrupts the answer: decode returns null and adds
        // a KeyValuePair detail keyed by the tag passed in.
        answer[0] ^= 1;
        assertNull(check.decodeStrings(answer, (byte) 3, (byte) 7, "tag"));
        assertTrue(check.details.stream().anyMatch(d -> d instanceof KeyValuePair && ((KeyValuePair) d).key.equals("tag")));
    }
}
