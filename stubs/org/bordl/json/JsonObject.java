// Stand-in for the org.bordl library's JsonObject (not served by any registry): a small
// replacement with only the members this project calls, handing on to the platform's org.json.
package org.bordl.json;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonObject {
    final JSONObject json;

    public JsonObject() {
        this(new JSONObject());
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public static JsonItem parse(String s) {
        try {
            return new JsonItem(new JSONTokener(s).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JsonObject add(String key, Object value) {
        try {
            json.put(key, value instanceof JsonObject ? ((JsonObject) value).json : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Null when the key is absent.
     */
    public JsonItem get(String key) {
        return json.has(key) ? new JsonItem(json.opt(key)) : null;
    }

    public boolean getAsBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public float getAsFloat(String key) {
        return get(key).asFloat();
    }

    public boolean containsKey(String key) {
        return json.has(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
