/*
 * Drives the whole engine under Robolectric through the TestHost rule. Each test starts it with
 * the test config, then changes app state, moves the process between foreground and background,
 * stops it, or feeds it touches. Results are read back from the broadcasts the host captured, the
 * persisted flags, and engine fields such as the heartbeat and worker.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Rule
    public final TestHost host = new TestHost();

    /**
     * Answers whether any captured broadcast names TamperChecker in its string extra, which is how
     * these tests tell the debugger finding reached the host.
     */
    private boolean debuggerBroadcast() {
        for (Intent intent : host.broadcasts) {
            if ("TamperChecker".equals(intent.getStringExtra(""))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startTellsTheHostOfAFinding() throws Exception {
        // A debuggable app makes the debugger check find at start.
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        host.start(TestHost.config());

        assertTrue(debuggerBroadcast());
        assertTrue(host.flag(BitFlags.BitPosition.DEBUGGER));
    }

    @Test
    public void returnToForegroundRunsTheChecksAgain() throws Exception {
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        host.start(TestHost.config());
        // Clearing the flag after start means only a fresh run of the checks can reset the
        // DEBUGGER flag, so the assertion below proves the foreground event re-ran them.
        host.app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

        host.holder.engine.receiver.onForeground();
        // The flag is read only after settle, so the re-run's results are in.
        host.settle();

        assertFalse(host.flag(BitFlags.BitPosition.DEBUGGER));
    }

    @Test
    public void returnToForegroundStartsTheHeartbeatAgain() throws Exception {
        host.start(TestHost.config());

        host.holder.engine.receiver.onBackground();
        // Going to the background must stop the heartbeat, otherwise the foreground assertion
        // would prove nothing.
        assertFalse(host.holder.engine.heartbeat.isActive());
        host.holder.engine.receiver.onForeground();
        host.settle();

        assertTrue(host.holder.engine.heartbeat.isActive());
    }

    @Test
    public void stopEndsTheChecks() throws Exception {
        host.start(TestHost.config());
        host.holder.stop();
        // Cleared after stop, so any broadcast seen below can only come from refresh.
        host.broadcasts.clear();

        host.holder.refresh();

        assertEquals(null, host.holder.engine.worker);
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void inputEventsReachTheOverlayCheck() throws Exception {
        host.start(TestHost.config());
        assertFalse(host.holder.onInputEvent(touch(0)));
        // An unflagged touch answers false and an obscured one true, showing input events reach
        // the overlay check.
        assertTrue(host.holder.onInputEvent(touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)));
    }

    /**
     * Builds a single-pointer ACTION_DOWN at the current uptime, with zero meta state, buttons,
     * device, edges and source, and precision 1, carrying only the given flags.
     */
    static MotionEvent touch(int flags) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, flags);
    }
}
