/*
 * Stand-in for the Facebook SDK's access token (sign-in service): the token of the profile that
 * signed in through the ParseFacebookUtils stand-in.
 */
package com.facebook;

import android.os.Bundle;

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

    /**
     * The profile is the log-in screen's answer: its extras are Graph fields ("id", "name", "email",
     * "gender", ...), "location" the name of a place. The picture is served by the API on this
     * machine, reached through the app's skincheck.api setting.
     */
    public static AccessToken signIn(Bundle fields) {
        try {
            JSONObject profile = new JSONObject();
            for (String key : fields.keySet()) {
                profile.put(key, fields.get(key));
            }
            if (fields.containsKey("location")) {
                profile.put("location", new JSONObject().put("name", fields.getString("location")));
            }
            String picture = System.getProperty("skincheck.api", "http://api.skincheck.example") + "/img/facebook/" + fields.getString("id") + ".png";
            profile.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
            current = new AccessToken(fields.getString("id"), profile);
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
