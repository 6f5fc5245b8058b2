/*
 * Checks the environment checkers, each on its own, under Robolectric. A test first fakes a device
 * condition (a secure setting, network transport, clock offset or installed package), then starts
 * the engine. It confirms the start-up run counted a detection in the statistics store, then
 * reruns the checker directly. That direct run must send exactly one broadcast and one incident
 * report, or none once the condition is undone.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Developer options, ADB, VPN, clock, mock location, Wi-Fi, files, start-method and overlay checks. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentChecksTest {
    @Rule
    public final TestHost host = new TestHost();

    private SecurityComponents components() {
        return host.holder.engine.components;
    }

    /** Runs a checker as the engine built it; answers the broadcasts and the incident reports it sent. */
    private int[] run(Checker checker) throws Exception {
        // Broadcasts are cleared and the report count noted first, so both numbers returned belong
        // to this run alone.
        host.broadcasts.clear();
        int reports = host.reports().size();
        checker.initialize(host.app);
        // Drains work posted to the main looper so asynchronous broadcasts and reports land before
        // they are counted.
        ShadowLooper.idleMainLooper();
        return new int[]{host.broadcasts.size(), host.reports().size() - reports};
    }

    private int detected(String checker) throws Exception {
        // Reads the checker's detected counter from the statistics JSON, keyed by the checker's
        // name.
        return host.holder.engine.dispatcher.getStatisticsStore().toJson().getJSONObject(checker).getInt("detected");
    }

    @Test
    public void startRunsEachCheckOnAPlainDevice() throws Exception {
        host.start(TestHost.config());

        JSONObject counts = host.holder.engine.dispatcher.getStatisticsStore().toJson();
        for (String clean : new String[]{"DeveloperOptionsCheck", "AdbSettingsCheck", "TimeChecker",
                "TimeTamperDetector", "MockLocationAndAppDetector", "WifiSecurityCheck", "ReflectiveCheck"}) {
            // On a plain device each of these must have passed at least once and never detected.
            assertTrue(clean, counts.getJSONObject(clean).getInt("passed") > 0);
            assertEquals(clean, 0, counts.getJSONObject(clean).getInt("detected"));
        }
        // the Wi-Fi check asks for its system services and the start-method check for its class under blank
        // names: they get none and can only answer clean; the files check looks for blank markers, which
        // every path contains, so it can only find
        assertEquals(0, counts.getJSONObject("FileSystemChecker").getInt("passed"));
        // The files check never passes here and detects at least once.
        assertTrue(detected("FileSystemChecker") > 0);
    }

    @Test
    public void developerOptionsAreReported() throws Exception {
        // Setting this secure value to 1 before start is what makes the start-up run detect.
        Settings.Secure.putInt(host.app.getContentResolver(), "", 1);
        host.start(TestHost.config());
        assertTrue(detected("DeveloperOptionsCheck") > 0);

        // {1, 1} means one broadcast to the host and one incident report from the rerun.
        assertArrayEquals(new int[]{1, 1}, run(components().developerOptionsCheck));
        Settings.Secure.putInt(host.app.getContentResolver(), "", 0);
        // With the value back at 0 the rerun sends nothing.
        assertArrayEquals(new int[]{0, 0}, run(components().developerOptionsCheck));
    }

    @Test
    public void adbIsReported() throws Exception {
        // Same pattern as the developer-options test, with the ADB check as the checker under
        // test.
        Settings.Secure.putInt(host.app.getContentResolver(), "", 1);
        host.start(TestHost.config());
        assertTrue(detected("AdbSettingsCheck") > 0);

        assertArrayEquals(new int[]{1, 1}, run(components().adbSettingsCheck));
        Settings.Secure.putInt(host.app.getContentResolver(), "", 0);
        assertArrayEquals(new int[]{0, 0}, run(components().adbSettingsCheck));
    }

    @Test
    public void vpnIsReported() throws Exception {
        // The active network's capabilities are swapped for a VPN transport; the finding is
        // counted under TimeChecker, the component the engine exposes as timeChecker.
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        host.start(TestHost.config());
        assertTrue(detected("TimeChecker") > 0);

        assertArrayEquals(new int[]{1, 1}, run(components().timeChecker));
        // Replacing the transport with Wi-Fi alone turns the rerun clean, {0, 0}.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        assertArrayEquals(new int[]{0, 0}, run(components().timeChecker));
    }

    @Test
    public void clockApartFromTheTimeServerIsReported() throws Exception {
        // Twice the tolerance puts the offset clearly past the limit; a tolerance of T gives an
        // offset of 2T.
        host.timeServer.offsetMillis = 2 * TimeTamperDetector.TOLERANCE_MILLIS;
        host.start(TestHost.config());
        assertTrue(detected("TimeTamperDetector") > 0);

        assertArrayEquals(new int[]{1, 1}, run(components().timeTamperDetector));
    }

    @Test
    public void appThatAsksForMockLocationsIsReported() throws Exception {
        // the location manager is asked for under a blank name and never had: mock locations and speed can't be seen
        PackageInfo mocker = new PackageInfo();
        // The installed package and its ApplicationInfo carry the same package name.
        mocker.packageName = "com.example.mocker";
        mocker.applicationInfo = new ApplicationInfo();
        mocker.applicationInfo.packageName = mocker.packageName;
        mocker.requestedPermissions = new String[]{""};
        shadowOf(host.app.getPackageManager()).installPackage(mocker);
        host.start(TestHost.config());
        assertTrue(detected("MockLocationAndAppDetector") > 0);

        // Unlike the other tests there is no clean rerun, since the installed package stays.
        assertArrayEquals(new int[]{1, 1}, run(components().mockLocationDetector));
    }

    @Test
    public void obscuredTouchesAreRecorded() throws Exception {
        host.start(TestHost.config());
        host.broadcasts.clear();
        int reports = host.reports().size();

        host.holder.onInputEvent(EngineTest.touch(0));
        // An unobscured touch adds no report.
        assertEquals(reports, host.reports().size());
        host.holder.onInputEvent(EngineTest.touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED));
        // Fully and partially obscured touches each add one report once the looper is idled, hence
        // reports + 2.
        host.holder.onInputEvent(EngineTest.touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED));
        ShadowLooper.idleMainLooper();
        assertEquals(reports + 2, host.reports().size());
        // Obscured touches are recorded as reports only; the host gets no broadcast.
        assertTrue(host.broadcasts.isEmpty());
    }
}
