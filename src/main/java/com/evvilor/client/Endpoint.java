/*
 * Parses and checks a server address the user typed, then builds API URLs from it. The constructor
 * refuses non-HTTPS addresses, logins, queries, fragments and loopback hosts, and normalizes the
 * path to end in one slash; route, socket and address all build on that base.
 */
package com.evvilor.client;

import okhttp3.HttpUrl;

/** A normalized HTTPS server address. */
final class Endpoint {
    static final String DEFAULT = "https://chat.example/talq";
    final HttpUrl base;

    Endpoint(String raw) {
        HttpUrl parsed;
        try {
            parsed = HttpUrl.get(raw.trim());
        } catch (IllegalArgumentException ignored) {
            // The parser's message is replaced with one that can be shown to the user.
            throw new IllegalArgumentException("Enter a valid HTTPS server address.");
        }
        if (!parsed.isHttps()
                || !parsed.username().isEmpty()
                || !parsed.password().isEmpty()
                || parsed.query() != null
                || parsed.fragment() != null) {
            throw new IllegalArgumentException(
                    "Use an HTTPS server address without a login, query or fragment.");
        }
        // Only these literal loopback host names are refused.
        if (parsed.host().equals("localhost")
                || parsed.host().equals("127.0.0.1")
                || parsed.host().equals("::1")) {
            throw new IllegalArgumentException(
                    "Use the public HTTPS server address. Localhost means this phone.");
        }
        String path = parsed.encodedPath().replaceAll("/+$", "") + "/";
        base = parsed.newBuilder().encodedPath(path).build();
    }

    HttpUrl route(String relative) {
        return base.newBuilder().addPathSegments("v1/" + relative).build();
    }

    /**
     * socket(42) yields the socket route with "?after=42" appended.
     */
    HttpUrl socket(long after) {
        return route("socket").newBuilder()
                .addQueryParameter("after", Long.toString(after))
                .build();
    }

    String address() {
        return base.toString().replaceAll("/+$", "");
    }
}
