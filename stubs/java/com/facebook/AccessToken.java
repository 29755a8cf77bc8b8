/*
 * Stand-in for the Facebook SDK's access token (sign-in service): the token of the profile that
 * signed in through the ParseFacebookUtils stand-in.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    final JSONObject profile;

    private AccessToken(String userId, JSONObject profile) {
        this.token = "token-" + userId;
        this.userId = userId;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken signIn(String id, String name, String email) {
        try {
            current = new AccessToken(id, new JSONObject().put("id", id).put("name", name).put("email", email));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return current;
    }

    /** Parse restores the token of the current user's authData, or clears it (null) on log-out. */
    public static void restore(Map<String, String> authData) {
        if (authData == null) {
            current = null;
        } else if (current == null || !current.userId.equals(authData.get("id"))) {
            try {
                current = new AccessToken(authData.get("id"), new JSONObject().put("id", authData.get("id")));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
