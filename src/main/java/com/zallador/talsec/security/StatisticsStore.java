/*
 * Keeps one Counter per event name and serialises them all to JSON. recordEvent builds a counter
 * from the event type and optional duration for a new name, or updates the existing one through
 * applyUpdate. Only toJson and recordEvent hold the store's lock.
 */
package com.zallador.talsec.security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsStore {

    public final Map<String, Counter> entries;

    public StatisticsStore() {
        // 15 is only an initial capacity.
        this.entries = new HashMap<>(15);
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Counter> entry : entries.entrySet()) {
            obj.put(entry.getKey(), entry.getValue().toJson());
        }
        return obj;
    }

    public final void applyUpdate(Counter counter, Counter.EventType type, Long duration) {
        // A non-null duration selects the value-carrying record; null records the type alone.
        if (duration != null) {
            counter.recordWithValue(type, duration);
        } else {
            counter.record(type);
        }
    }

    public synchronized void recordEvent(String name, Counter.EventType type, Long duration) {
        Counter counter = this.entries.get(name);
        if (counter != null) {
            applyUpdate(counter, type, duration);
        } else {
            // The first event for a name goes into the Counter constructor instead of record, so
            // how it is counted depends on Counter.
            counter = new Counter(type, duration);
            this.entries.put(name, counter);
        }
    }
}
