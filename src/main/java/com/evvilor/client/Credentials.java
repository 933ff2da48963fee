/*
 * Checks a password's length in code points and throws IllegalArgumentException with the form's
 * message when it falls outside 8 to 128.
 */
package com.evvilor.client;

/** The password rule that the sign-in and create-account forms check before sending. */
final class Credentials {
    private Credentials() { }

    /** Counts code points, so an emoji counts as one character. */
    static void validatePassword(String password) {
        // A null password counts as length 0 and fails.
        int length = password == null ? 0 : password.codePointCount(0, password.length());
        if (length < 8 || length > 128) throw new IllegalArgumentException("Use 8–128 characters.");
    }
}
