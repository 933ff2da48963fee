/*
 * Stand-in for Firebase Messaging (stubs/): the real library needs Google's servers and Play
 * services, which this machine does not have. It keeps only the members TALQ calls. A token is
 * made once, kept until deleteToken, and handed out through a real Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    private boolean autoInit;

    private FirebaseMessaging() { }

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /**
     * Firebase gets the token from its servers; this makes a random one locally and returns an
     * already completed Task.
     */
    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = "stub:" + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    public synchronized void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }
}
