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

    static JSONObject get(String path, String where) throws Exception {
        String query = where == null ? "" : "?where=" + URLEncoder.encode(where, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path + query).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "skincheck-app");
        connection.setRequestProperty("X-Parse-Master-Key", "skincheck-master");
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }
}
