/*
 * Tracks typing indicators in both directions for the one open conversation, with all timers
 * posted to the main looper. Local edits send a typing signal through the host and post an idle
 * stop, and stop sends the matching not-typing signal only if a start was sent. Incoming signals
 * from the current peer show the indicator and post an expiry that hides it. Losing the connection
 * or permission, or switching peer, resets both directions, and after close, edits and incoming
 * signals are ignored.
 */
package com.evvilor.client;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Objects;

final class TypingStatus implements AutoCloseable {
    interface Host {
        boolean send(String peer, boolean typing);
        void visible(boolean typing);
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable idle = this::stop;
    private final Runnable expiry = this::hide;
    private final Host host;
    private String peer;
    private boolean allowed;
    private boolean connected;
    private boolean emitting;
    private boolean closed;
    private long lastSent;

    TypingStatus(Host host) {
        this.host = host;
    }

    void connected(boolean value) {
        // Clears both indicators before the flag drops, so no stale typing state outlives the
        // connection.
        if (!value) { stop(); hide(); }
        connected = value;
    }

    void open(String next, boolean permitted) {
        if (!Objects.equals(peer, next) || !permitted) { stop(); hide(); }
        peer = next;
        allowed = permitted;
    }

    void edited(boolean hasText) {
        if (closed || !connected || !allowed || peer == null) return;
        if (!hasText) { stop(); return; }
        long now = SystemClock.elapsedRealtime();
        // Resends at most every 2500 ms while editing: edits at 0, 1000 and 2600 ms send at 0 and
        // 2600. A failed send leaves emitting and lastSent unchanged, so the next edit retries.
        if ((!emitting || now - lastSent >= 2500) && host.send(peer, true)) {
            emitting = true;
            lastSent = now;
        }
        // Each edit restarts the timer, so stop runs 3000 ms after the last edit.
        ui.removeCallbacks(idle);
        ui.postDelayed(idle, 3000);
    }

    void incoming(String origin, boolean typing) {
        if (closed || !connected || !allowed || peer == null || !peer.equals(origin)) return;
        // A false signal hides at once, and a true one restarts the 7000 ms expiry, so a silent
        // peer's indicator disappears.
        ui.removeCallbacks(expiry);
        host.visible(typing);
        if (typing) ui.postDelayed(expiry, 7000);
    }

    void received(String origin) {
        if (Objects.equals(peer, origin)) hide();
    }

    void stop() {
        ui.removeCallbacks(idle);
        if (emitting && peer != null) host.send(peer, false);
        emitting = false;
    }

    private void hide() {
        ui.removeCallbacks(expiry);
        host.visible(false);
    }

    @Override public void close() {
        if (closed) return;
        stop();
        hide();
        closed = true;
        ui.removeCallbacksAndMessages(null);
    }
}
