// Stand-in for the org.bordl library's JsonArray (not served by any registry): a small
// replacement with only the members this project calls, handing on to the platform's org.json.
package org.bordl.json;

import org.json.JSONArray;

public class JsonArray {
    final JSONArray json;

    public JsonArray() {
        this(new JSONArray());
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public JsonArray put(JsonObject value) {
        json.put(value.json);
        return this;
    }

    public JsonItem get(int i) {
        return new JsonItem(json.opt(i));
    }

    public int size() {
        return json.length();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
