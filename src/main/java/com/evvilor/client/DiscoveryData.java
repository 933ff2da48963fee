/*
 * Collects discovery search pages: append merges each page's people by username and stores the
 * next cursor and the limited flag. clear resets everything except the radius.
 */
package com.evvilor.client;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged discovery search results, keyed by username.
 */
final class DiscoveryData {
    int radius = 250;
    String cursor = "";
    boolean loaded;
    boolean limited;
    final LinkedHashMap<String, JSONObject> people = new LinkedHashMap<>();

    void clear() {
        people.clear();
        cursor = "";
        loaded = false;
        limited = false;
    }

    void append(JSONObject result) throws JSONException {
        JSONArray array = result.getJSONArray("people");
        for (int i = 0; i < array.length(); i++) {
            JSONObject person = array.getJSONObject(i);
            // A repeated username replaces the earlier object but keeps its original place in the
            // map's order.
            people.put(person.getString("username"), person);
        }
        // A missing nextCursor becomes empty, which search then sends without a cursor parameter.
        cursor = result.optString("nextCursor", "");
        limited = result.optBoolean("limited");
        loaded = true;
    }
}
