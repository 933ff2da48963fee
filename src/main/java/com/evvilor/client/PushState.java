/*
 * Keeps the push-notification state as a single JSON object in SecureStore under push.state, and
 * reads the session from the session entry. read and edit both hold LOCK, so one edit's
 * read-modify-write cannot interleave with another. Callers that need a check and an edit to be
 * atomic hold LOCK themselves. The other helpers validate a session, hash its token, test whether
 * a stored binding matches the current session, and record notified event ids for deduplication.
 */
package com.evvilor.client;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class PushState {
    static final Object LOCK = new Object();

    static JSONObject read(Context context) throws Exception {
        synchronized (LOCK) {
            SecureStore store = new SecureStore(context);
            String stored = store.read("push.state");
            // On the first read, this creates state with a random 32-byte installation id (43
            // URL-safe characters), notifications disabled and version 0. It stores that state so
            // later reads return the same id.
            if (stored != null) return new JSONObject(stored);
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            JSONObject state = new JSONObject().put("installationId", Base64.getUrlEncoder().withoutPadding().encodeToString(random))
                    .put("enabled", false).put("version", 0).put("notified", new JSONObject());
            store.write("push.state", state.toString());
            return state;
        }
    }

    static JSONObject edit(Context context, Consumer<JSONObject> editor) throws Exception {
        synchronized (LOCK) {
            // read takes LOCK again inside this block, which is allowed because monitors are
            // reentrant.
            JSONObject state = read(context);
            editor.accept(state);
            new SecureStore(context).write("push.state", state.toString());
            return state;
        }
    }

    /**
     * Wraps JSONException as an unchecked exception so this can be called from the Consumer
     * lambdas passed to edit.
     */
    static void put(JSONObject state, String name, Object value) {
        try { state.put(name, value); }
        catch (JSONException exception) { throw new IllegalArgumentException(exception); }
    }

    static String hash(String token) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Returns null, rather than throwing, when there is no session, when the token is not 43
     * URL-safe characters, when the server differs from the default endpoint, or when expiresAt is
     * at or before now. An empty expiresAt means the session never expires, while a malformed one
     * throws from Instant.parse.
     */
    static JSONObject session(Context context) throws Exception {
        String stored = new SecureStore(context).read("session");
        if (stored == null) return null;
        JSONObject session = new JSONObject(stored);
        String token = session.optString("token"), expiresAt = session.optString("expiresAt", "");
        if (!token.matches("[A-Za-z0-9_-]{43}") || !new Endpoint(Endpoint.DEFAULT).address().equals(session.optString("server"))
                || (!expiresAt.isEmpty() && !Instant.parse(expiresAt).isAfter(Instant.now()))) return null;
        return session;
    }

    /**
     * True only when push is enabled, the binding id is well formed and equals the stored one, and
     * the session token hashes to the stored sessionHash.
     */
    static boolean bound(JSONObject state, JSONObject session, String bindingId) throws Exception {
        return session != null && state.optBoolean("enabled") && bindingId.matches("[A-Za-z0-9_-]{43}")
                && bindingId.equals(state.optString("bindingId"))
                && hash(session.optString("token")).equals(state.optString("sessionHash"));
    }

    static boolean record(JSONObject state, String type, String target, long eventId) throws JSONException {
        // Message and friend targets are 3 to 32 lowercase letters, digits or underscores.
        // Announcement targets are 43 URL-safe characters.
        boolean valid = (Set.of("message", "friend").contains(type) && target.matches("[a-z0-9_]{3,32}"))
                || type.equals("announcement") && target.matches("[A-Za-z0-9_-]{43}");
        if (!valid || eventId <= 0) return false;
        JSONObject notified = state.optJSONObject("notified");
        if (notified == null) { notified = new JSONObject(); state.put("notified", notified); }
        String key = type + ':' + target;
        // optLong gives 0 for a missing key, so the first positive event id always passes.
        // Example: with message:abc stored at 7, eventId 5 or 7 returns false, and 8 replaces it
        // and returns true.
        if (notified.optLong(key) >= eventId) return false;
        notified.put(key, eventId);
        // Keep the map bounded by evicting the entry with the lowest event id
        if (notified.length() > 512) {
            String oldest = null; long oldestId = Long.MAX_VALUE;
            Iterator<String> keys = notified.keys();
            // A linear scan for the smallest id. When an insert pushes the map to 513 entries, one
            // entry is dropped to bring it back to 512. If the new entry has the lowest id, it is
            // the one removed, even though true is returned.
            while (keys.hasNext()) { String current = keys.next(); if (notified.optLong(current) < oldestId) { oldestId = notified.optLong(current); oldest = current; } }
            if (oldest != null) notified.remove(oldest);
        }
        return true;
    }
}
