/*
 * Holds the signed-in token and username in volatile statics, so every thread sees the latest
 * write.
 */
package com.evvilor.client;

final class SessionState {
    static volatile String token;
    static volatile String username;

    private SessionState() { }
}
