package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

/** A part of a report that writes itself into a JSON object. */
public interface JsonWritable {
    void writeTo(JSONObject json) throws JSONException;
}
