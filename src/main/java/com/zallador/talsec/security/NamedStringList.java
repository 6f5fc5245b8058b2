/*
 * Holds a name with a list of strings and writes them into a JSON object as one array stored under
 * that name. Equality and hashing both use the name and the list contents.
 */
package com.zallador.talsec.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NamedStringList implements JsonWritable {

    public final String name;
    public final List<String> values;

    public NamedStringList(String name,
                           List<String> values) {
        this.name = name;
        // A null list becomes an empty list, so writeTo still emits an array, just an empty one.
        if (values == null) {
            this.values = new ArrayList<String>();
        } else {
            // The caller's list is kept by reference, so later changes to it show up in writeTo
            // output, equals and hashCode.
            this.values = values;
        }
    }

    @Override
    public void writeTo(JSONObject obj) throws JSONException {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        // JSONObject.put replaces any entry already stored under the same name.
        obj.put(name, array);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        NamedStringList that = (NamedStringList) o;
        return Objects.equals(name, that.name) && Objects.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, values);
    }
}
