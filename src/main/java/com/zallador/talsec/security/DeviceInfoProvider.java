/*
 * Builds a JSON object of device details from DeviceInfo, adds the screen size in pixels, and
 * returns an empty object if writing the JSON fails.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/** The device's model and screen, for the device report. */
public class DeviceInfoProvider {
    public final Context context;

    public DeviceInfoProvider(Context context) {
        this.context = context;
    }

    public JSONObject getInfo() {
        try {
            JSONObject info = new DeviceInfo().toJson();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // A 1080 by 2400 display gives "1080x2400".
            info.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
            return info;
        } catch (JSONException e) {
            // A failed put discards every field, not only the screen entry.
            return new JSONObject();
        }
    }
}
