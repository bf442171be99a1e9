// Stand-in for the org.bordl library's JSON value type (not served by any registry): a small
// replacement with only the members this project calls, handing on to the platform's org.json.
package org.bordl.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonItem {
    final Object value;

    JsonItem(Object value) {
        this.value = value;
    }

    public String asString() {
        return String.valueOf(value);
    }

    public float asFloat() {
        return ((Number) value).floatValue();
    }

    public JsonObject asJsonObject() {
        return new JsonObject((JSONObject) value);
    }

    public JsonArray asJsonArray() {
        return new JsonArray((JSONArray) value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
