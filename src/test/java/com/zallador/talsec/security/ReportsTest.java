package com.zallador.talsec.security;

import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Incident reports travel masked through the native library; its stand-in writes what it received. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void aFindingIsReportedWithItsCheck() throws Exception {
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        host.start(TestHost.config());

        // every JSON key is a blank hidden string: the section keeps the last value put, the check's tag
        assertTrue(host.reports().contains("{\"\":{\"\":\"TamperChecker\"}}"));
    }

    @Test
    public void theDeviceReportCarriesTheAppsData() throws Exception {
        host.start(TestHost.config());
        host.holder.engine.dispatcher.eventQueue.flushPending();
        int before = host.reports().size();

        host.holder.engine.dispatcher.scan(host.app);

        java.util.List<String> reports = host.reports();
        assertTrue(reports.size() == before + 1 && reports.get(before).equals("{\"\":\"watcher@example.com\"}"));
    }
}
