package com.lormebex.sdk.json;

import org.json.JSONObject;

/**
 * Thin wrapper over org.json's JSONObject: a missing key gives 0 or null instead of an exception.
 */
public class JsonObject {

    private final JSONObject object;

    public JsonObject(JSONObject object) {
        this.object = object;
    }

    public int getInt(String key) {
        // optInt gives 0 for a missing or non-numeric value.
        return object.optInt(key);
    }

    public double getDouble(String key) {
        return object.optDouble(key, 0);
    }

    public String getString(String key) {
        // isNull covers both an absent key and JSON null; other values are turned into text, so 42
        // comes back as "42".
        return object.isNull(key) ? null : object.optString(key);
    }

    public JsonObject getJsonObject(String key) {
        JSONObject value = object.optJSONObject(key);
        // Unlike JsonArray.getJsonObject, a missing object gives null here, not a wrapper.
        return value == null ? null : new JsonObject(value);
    }

    public JsonArray getJsonArray(String key) {
        return JsonArray.wrap(object.optJSONArray(key));
    }
}
