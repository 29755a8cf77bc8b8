/*
 * Sends raw REST requests to the local Parse server, each with the app id and master key headers,
 * so ACLs and class-level permissions do not hide any data. post creates an object from a JSON
 * body and returns its objectId. pointer builds Parse's JSON form for a reference to another
 * object, and get reads a class or object, optionally filtered by a where clause.
 */
package com.alraren.pgclient;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Test helper: reads parse-server's data with the master key, as its dashboard would. */
final class ParseAdmin {

    private ParseAdmin() {
    }

    /** Creates an object, such as a ready-made Alertlist, as the data's editors do. */
    static String post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Parse-Application-Id", "skincheck-app");
        connection.setRequestProperty("X-Parse-Master-Key", "skincheck-master");
        connection.setRequestProperty("Content-Type", "application/json");
        // The body goes out as UTF-8 JSON. The \A delimiter makes the Scanner return the whole
        // response as one token, which is parsed for objectId.
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("objectId");
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    static JSONObject get(String path, String where) throws Exception {
        // The where JSON is URL-encoded into the query string; a null where sends no filter.
        String query = where == null ? "" : "?where=" + URLEncoder.encode(where, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path + query).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "skincheck-app");
        connection.setRequestProperty("X-Parse-Master-Key", "skincheck-master");
        // For status 400 and above the error stream is read, so a Parse error comes back as its
        // JSON body rather than as an IOException.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }
}
