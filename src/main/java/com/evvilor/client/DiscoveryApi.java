/*
 * Binds one endpoint and token to TalqApi calls, so discovery code passes only routes, methods,
 * bodies and paging values. It also builds JSON bodies from key-value pairs.
 */
package com.evvilor.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticated wrapper over the discovery routes.
 */
class DiscoveryApi {
    private final TalqApi api;
    private final Endpoint endpoint;
    private final String token;

    DiscoveryApi(TalqApi api, Endpoint endpoint, String token) {
        this.api = api;
        this.endpoint = endpoint;
        this.token = token;
    }

    void get(String route, TalqApi.Result result) {
        api.get(endpoint, route, Collections.emptyMap(), token, result);
    }

    void send(String route, String method, JSONObject body, TalqApi.Result result) {
        api.method(endpoint, route, method, body, token, result);
    }

    void search(int radius, String cursor, TalqApi.Result result) {
        Map<String, String> query = new HashMap<>();
        query.put("radiusMiles", Integer.toString(radius));
        // An empty cursor asks for the first page; the cursor must not be null.
        if (!cursor.isEmpty()) {
            query.put("cursor", cursor);
        }
        api.get(endpoint, "discovery", query, token, result);
    }

    /**
     * Arguments alternate key then value, as in object("radius", 50, "visible", true); keys must
     * be Strings and the count must be even. A JSONException from put, such as for a non-finite
     * number, is rethrown as IllegalArgumentException.
     */
    static JSONObject object(Object... values) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                body.put((String) values[i], values[i + 1]);
            }
        } catch (JSONException invalid) {
            throw new IllegalArgumentException(invalid);
        }
        return body;
    }
}
