/*
 * Stand-in for the Facebook Graph API response (sign-in service).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (object == null ? "error: no access token" : object.toString()) + "}";
    }
}
