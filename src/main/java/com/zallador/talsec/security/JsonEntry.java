/*
 * Holds one named JSON object and writes it into a target JSONObject under its key, replacing any
 * earlier value there; a null value is stored as an empty object.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEntry implements JsonWritable {
    public final String key;
    public final JSONObject value;

    public JsonEntry(String key, JSONObject value) {
        this.key = key;
        if (value == null) {
            this.value = new JSONObject();
        } else {
            this.value = value;
        }
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(this.key, this.value);
    }
}
