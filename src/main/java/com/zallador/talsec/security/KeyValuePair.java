/*
 * A single string key and value that writes itself into a report's JSON object.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

/** One named value of a report. */
public class KeyValuePair implements JsonWritable {
    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        // An existing entry under the same key is replaced; a null value removes the key, as
        // JSONObject.put does.
        json.put(key, value);
    }
}
