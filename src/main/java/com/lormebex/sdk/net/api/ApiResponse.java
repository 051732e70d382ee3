/*
 * Holds the raw reply text; getData parses it afresh on each call and gives null when the text is
 * not a JSON object, such as an array or an HTML page.
 */
package com.lormebex.sdk.net.api;

import com.lormebex.sdk.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    private final String body;

    public ApiResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    /**
     * The body parsed as a JSON object, or null when it isn't one.
     */
    public JsonObject getData() {
        try {
            return new JsonObject(new JSONObject(body));
        } catch (JSONException e) {
            return null;
        }
    }
}
