/*
 * Robolectric tests that install a fake package and check that the library's scan reports it to
 * the host in a local broadcast carrying SuspiciousAppInfo objects. A second test checks that a
 * changed blocked-package config empties the scan cache. TestHost starts the library in each test,
 * and suspiciousApps reads the apps back only after each list-carrying broadcast has gone through
 * a parcel round trip.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcel;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuspiciousAppsTest {
    private static final String SPY = "com.example.spy";

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = SPY;
        shadowOf(host.app.getPackageManager()).installPackage(installed);
    }

    /** The apps of the broadcasts that reached the host, each broadcast sent through a parcel. */
    private List<SuspiciousAppInfo> suspiciousApps() {
        List<SuspiciousAppInfo> apps = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // the status and the list share the blank extra name: the list is put last
            if (intent.getExtras().get("") instanceof ArrayList) {
                Parcel parcel = Parcel.obtain();
                intent.writeToParcel(parcel, 0);
                // Rewinds the parcel after writing, because createFromParcel would otherwise start
                // reading at the end of the data.
                parcel.setDataPosition(0);
                Intent received = Intent.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                // Without this loader the unparceled extras could not resolve SuspiciousAppInfo.
                received.setExtrasClassLoader(SuspiciousAppInfo.class.getClassLoader());
                apps.addAll(received.getParcelableArrayListExtra("", SuspiciousAppInfo.class));
            }
        }
        return apps;
    }

    @Test
    public void scanTellsTheHostOfABlockedPackage() throws Exception {
        host.start(TestHost.config(SPY));

        List<SuspiciousAppInfo> apps = suspiciousApps();
        assertEquals(1, apps.size());
        assertEquals(SPY, apps.get(0).getPackageInfo().packageName);
        assertEquals("", apps.get(0).getReason()); // the reasons' names are blank
    }

    @Test
    public void changedConfigClearsTheScanCache() throws Exception {
        host.start(TestHost.config("com.example.absent"));
        // lastUpdateTime is the stamp the cache is checked against. The first scan blocks an
        // unrelated package, yet it still records SPY as scanned at this stamp.
        long updated = host.app.getPackageManager().getPackageInfo(SPY, 0).lastUpdateTime;

        assertTrue(suspiciousApps().isEmpty());
        assertTrue(ScanCache.isScannedAt(SPY, updated));

        // Simulates a restart and then only builds the holder with a config that now blocks SPY,
        // so dropping the cached stamp must happen before any scan runs.
        host.newProcess();
        SecurityEngineHolder.getInstance(host.app, TestHost.config(SPY));
        assertFalse(ScanCache.isScannedAt(SPY, updated));
        host.start(TestHost.config(SPY));
        assertEquals(1, suspiciousApps().size());
    }
}
