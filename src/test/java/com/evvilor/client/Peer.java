/*
 * Acts as a second user that talks to the test server directly, over HTTP through call and over a
 * WebSocket opened by connect. The one-argument constructor registers a new account and logs it
 * in, while the two-argument one wraps a token the app already holds. OkHttp's listener thread
 * parses socket messages into events, and await drains them on the test thread, so connect must
 * run before say, send or await.
 */
package com.evvilor.client;

import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/** Another TALQ user on another device, talking to the server directly. */
final class Peer {
    /**
     * One client is shared by all peers and by tests that post raw requests.
     */
    static final OkHttpClient HTTP = new OkHttpClient();
    final String name;
    final String token;
    /**
     * The socket listener fills this queue on OkHttp's thread and await polls it on the test
     * thread, so it has to be a thread-safe queue.
     */
    final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    WebSocket socket;

    Peer(String name) throws Exception {
        this.name = name;
        JSONObject account = new JSONObject().put("username", name).put("password", Screens.PASSWORD).put("rememberMe", true);
        // A failing register or login throws from call, so a Peer built here always holds a token
        // from a successful login.
        call("POST", "register", account, null);
        token = call("POST", "login", account, null).getString("token");
    }

    /** The app's own signed-in user, seen from the server's side. */
    Peer(String name, String token) { this.name = name; this.token = token; }

    /** Chooses the first area the server resolves for the query and turns Discover on. */
    Peer locate(String query) throws Exception {
        // Takes the candidateToken of the first choice; an empty choices array throws
        // JSONException here.
        String candidate = post("profile/location/resolve", "query", query).getJSONArray("choices").getJSONObject(0).getString("candidateToken");
        call("PUT", "profile/location", DiscoveryApi.object("candidateToken", candidate, "discoveryEnabled", true), token);
        return this;
    }

    JSONObject post(String route, Object... pairs) throws Exception { return call("POST", route, DiscoveryApi.object(pairs), token); }

    JSONObject get(String route) throws Exception { return call("GET", route, null, token); }

    static JSONObject call(String method, String route, JSONObject body, String token) throws Exception {
        // Every route sits under v1/ of the default endpoint; a null body is passed on as null, so
        // GET requests carry none.
        Request.Builder request = new Request.Builder().url(new Endpoint(Endpoint.DEFAULT).base + "v1/" + route)
                .method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            // The body is parsed as JSON before the status is checked, so an error answer that is
            // not JSON throws JSONException instead of the status message. try-with-resources
            // closes the response either way.
            JSONObject value = new JSONObject(response.body().string());
            if (!response.isSuccessful()) throw new IllegalStateException(response.code() + " " + value);
            return value;
        }
    }

    /** Makes the two users friends: this one asks, the other accepts. */
    void befriend(Peer other) throws Exception {
        post("friends/request", "username", other.name);
        other.post("friends/respond", "username", name, "accept", true);
    }

    Peer connect() {
        socket = HTTP.newWebSocket(new Request.Builder().url(new Endpoint(Endpoint.DEFAULT).socket(0))
                .header("Authorization", "Bearer " + token).build(), new WebSocketListener() {
            @Override public void onMessage(WebSocket socket, String text) {
                // Text that is not valid JSON is dropped.
                try { events.add(new JSONObject(text)); } catch (Exception ignored) { }
            }
        });
        return this;
    }

    /** Sends a text over the socket and returns the id the server stored it under. */
    long say(String to, String body) {
        // The nanoTime requestId keeps each send distinct.
        send("type", "send", "requestId", "say" + System.nanoTime(), "recipient", to, "body", body);
        // Waits for the sent event; optLong gives 0 when that event has no messageId.
        return await("sent").optLong("messageId");
    }

    void send(Object... pairs) { socket.send(DiscoveryApi.object(pairs).toString()); }

    /** The next event of the type, keeping the main looper running while it waits. */
    JSONObject await(String type) {
        JSONObject[] found = new JSONObject[1];
        TalqDevice.idle(() -> {
            // Events of other types polled before the match are discarded, not put back.
            for (JSONObject event; (event = events.poll()) != null;)
                if (event.optString("type").equals(type)) { found[0] = event; return true; }
            return false;
        }, 10_000);
        if (found[0] == null) throw new AssertionError("No " + type + " event for " + name);
        return found[0];
    }

    /**
     * 1000 is the normal-closure code; close does nothing when connect never ran.
     */
    void close() { if (socket != null) socket.close(1000, null); }
}
