/*
 * Drives the account screens end to end under Robolectric. Each test launches the app through
 * TalqDevice, fills in and taps forms through the Screens helpers, and checks both the visible
 * screen text and the stored state. The server's sessions can be ended from the test through
 * TalqRunner. Sessions are inspected by reading SecureStore directly, and the last two tests call
 * PushState and Credentials without any screen.
 */
package com.evvilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.evvilor.host.TalqRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start, create account, sign in, log out. */
public class AccountTest extends Screens {
    @Test public void startShowsSignInAndCreatesChannels() {
        Activity form = TalqDevice.launch();
        assertTrue(waitFor(form, "Sign in to TALQ"));
        String screen = TalqDevice.screen(form);
        for (String part : new String[] {"Username", "Password (8–128 characters)", "Keep me signed in", "Sign in", "New here? Create account"})
            assertTrue(part, screen.contains(part));
        assertNotNull("the logo shows", find(form, ImageView.class, "TALQ").getDrawable());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // All three notification channels must exist right after the first launch.
        for (String channel : new String[] {PushManager.CHANNEL, PushManager.BING_CHANNEL, PushManager.ANNOUNCEMENTS})
            assertTrue(channel, notifications.getNotificationChannel(channel) != null);
    }

    @Test public void createAccountChecksFieldsThenSignsIn() {
        Activity form = TalqDevice.launch();
        waitFor(form, "Sign in to TALQ");
        tap(form, "New here? Create account");
        // Invalid input leaves the same activity on screen, with the error set on the offending
        // field.
        assertEquals(form, submit(form, "No", PASSWORD, false, "Create account"));
        assertEquals("Use 3–32 letters, numbers or underscores.", find(form, EditText.class, "No").getError().toString());
        assertEquals(form, submit(form, "fine_name", "short", false, "Create account"));
        assertEquals("Use 8–128 characters.", find(form, EditText.class, "Password (8–128 characters)").getError().toString());

        String name = fresh("newcomer");
        // A valid create signs straight in and opens the empty chat list.
        Activity chats = submit(form, name, PASSWORD, false, "Create account");
        assertTrue(chats instanceof ChatActivity);
        assertTrue(waitFor(chats, "No conversations yet"));

        Activity again = TalqDevice.launch();
        waitFor(again, "Sign in to TALQ");
        tap(again, "New here? Create account");
        // Reusing the name must fail with the taken message and offer a way back to the form.
        submit(again, name, PASSWORD, false, "Create account");
        String refused = TalqDevice.screen(again);
        assertTrue(refused, refused.contains("Could not create account") && refused.contains("That username is taken")
                && refused.contains("Back to create account"));
    }

    @Test public void signInKeepsSessionOnlyWhenAsked() throws Exception {
        String name = fresh("keeper");
        // The account is created without keeping the session, so the next launch must show the
        // form again.
        signUp(name, false);
        Activity form = TalqDevice.launch();
        assertTrue("no kept session without the box", waitFor(form, "Sign in to TALQ"));
        EditText password = find(form, EditText.class, "Password (8–128 characters)");
        tap(form, "Show password");
        assertNull(password.getTransformationMethod());
        tap(form, "Hide password");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // A wrong password shows an error screen with a way back, and the same form is used again
        // afterwards.
        assertTrue(TalqDevice.screen(submit(form, name, "wrong password", true, "Sign in")).contains("Could not sign in"));
        tap(form, "Back to sign in");
        Activity chats = submit(form, name, PASSWORD, true, "Sign in");
        assertTrue(chats instanceof ChatActivity);
        // With the box ticked, the session is stored encrypted and contains the username.
        assertTrue(new SecureStore(chats).read("session").contains(name));

        Activity next = TalqDevice.launch();
        // With a kept session, the launch activity finishes itself and hands over to the chat
        // screen.
        assertTrue(TalqDevice.idle(() -> next.isFinishing(), 10_000));
        assertTrue(TalqDevice.follow(next) instanceof ChatActivity);
    }

    @Test public void logOutAndEndedSessionReturnToSignIn() throws Exception {
        String name = fresh("leaver");
        Activity chats = signUp(name, true);
        // Push is enabled first, so the test can check that logging out clears its binding.
        PushTest.enable(chats);
        tap(chats, "Log out");
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TalqDevice.idle(chats::isFinishing, 10_000));
        Activity form = TalqDevice.follow(chats);
        assertTrue(form instanceof MainActivity);
        assertTrue(waitFor(form, "Sign in to TALQ"));
        assertNull(new SecureStore(form).read("session"));
        assertEquals("the push binding goes with the session", "", PushState.read(form).getString("bindingId"));

        Activity later = submit(form, name, PASSWORD, true, "Sign in");
        assertTrue(waitFor(later, "Connected"));
        // Ending the session on the server must reach the connected client, which then returns to
        // sign-in.
        TalqRunner.SERVER.endSessions(name);
        assertTrue(waitFor(later, "Your session ended"));
        assertTrue(TalqDevice.idle(later::isFinishing, 10_000));
        assertTrue(TalqDevice.follow(later) instanceof MainActivity);
    }

    @Test public void storedSessionIsRefusedWithBadTokenShapeOrExpiry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String server = new Endpoint(Endpoint.DEFAULT).address();
        // One session has a token of the wrong shape and the other a 43-character token whose
        // expiry has passed. Both must be rejected by PushState.session and deleted by the launch.
        for (JSONObject session : new JSONObject[] {
                new JSONObject().put("server", server).put("username", "ann").put("token", "short").put("expiresAt", ""),
                new JSONObject().put("server", server).put("username", "ann").put("token", "a".repeat(43)).put("expiresAt", "2020-01-01T00:00:00Z")}) {
            new SecureStore(app).write("session", session.toString());
            assertEquals(null, PushState.session(app));
            Activity form = TalqDevice.launch();
            assertTrue(waitFor(form, "Sign in to TALQ"));
            assertNull(new SecureStore(app).read("session"));
        }
    }

    @Test public void passwordRuleCountsCharactersNotUnits() {
        Credentials.validatePassword("12345678");
        // 128 emoji are 256 UTF-16 units but 128 code points, so this passes. 7 emoji are 14 units
        // but only 7 code points, so they fail.
        Credentials.validatePassword("\uD83D\uDE00".repeat(128));
        for (String bad : new String[] {"1234567", "x".repeat(129), "\uD83D\uDE00".repeat(7)}) {
            try { Credentials.validatePassword(bad); throw new AssertionError(bad); }
            catch (IllegalArgumentException refused) { assertEquals("Use 8–128 characters.", refused.getMessage()); }
        }
    }
}
