package com.lormebex.sdk.json;

import org.json.JSONArray;

/**
 * Thin wrapper over org.json's JSONArray.
 */
public class JsonArray {

    private final JSONArray array;

    private JsonArray(JSONArray array) {
        this.array = array;
    }

    /**
     * A null array gives null, so a missing key stays visible to callers as null.
     */
    static JsonArray wrap(JSONArray array) {
        return array == null ? null : new JsonArray(array);
    }

    public int length() {
        return array.length();
    }

    public JsonObject getJsonObject(int index) {
        // optJSONObject gives null for an out-of-range index or a non-object element, and that
        // null is wrapped rather than returned.
        return new JsonObject(array.optJSONObject(index));
    }
}
