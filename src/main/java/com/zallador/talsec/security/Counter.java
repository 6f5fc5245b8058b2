/*
 * Tallies one check's runs by outcome and adds up their durations. The constructor records the
 * first event and adds the duration only when one is given. Each later call bumps the count at the
 * outcome's ordinal. toJson writes the passed, detected and error counts plus millis, and the
 * synchronized methods lose no increments when called at the same time.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

/** Counts the outcomes of one check and the time its runs took. */
public class Counter {
    public enum EventType { PASSED, DETECTED, ERROR }

    public final int[] counts = new int[EventType.values().length];
    public long totalMillis;

    public Counter(EventType type, Long duration) {
        if (duration != null) {
            recordWithValue(type, duration);
        } else {
            record(type);
        }
    }

    public synchronized void record(EventType type) {
        counts[type.ordinal()]++;
    }

    public synchronized void recordWithValue(EventType type, long duration) {
        record(type);
        totalMillis += duration;
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (EventType type : EventType.values()) {
            json.put(type.name().toLowerCase(), counts[type.ordinal()]);
        }
        json.put("millis", totalMillis);
        return json;
    }
}
