package com.zallador.talsec.security;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches the device's build against the emulator indicators of {@link StringConstants#singleStrings}:
 * an indicator is found in the product, model, hardware or host of the build.
 */
public class DeviceIndicatorChecker {

    public List<Indicator> matchingIndicators() {
        String[][] fields = {
                {"product", Build.PRODUCT}, {"model", Build.MODEL}, {"hardware", Build.HARDWARE}, {"host", Build.HOST}};
        List<Indicator> found = new ArrayList<>();
        for (String needle : StringConstants.singleStrings) {
            for (String[] field : fields) {
                if (field[1] != null && field[1].contains(needle)) {
                    found.add(new Indicator(needle, field[0], field[1]));
                    break;
                }
            }
        }
        return found;
    }

    /** One indicator found on the device: where it was found and the value that holds it. */
    public static class Indicator {
        public final String label;
        public final String field;
        public final String value;

        public Indicator(String label, String field, String value) {
            this.label = label;
            this.field = field;
            this.value = value;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(field, value);
            } catch (JSONException ignored) {
                // a non-null key always fits
            }
            return json;
        }
    }
}
