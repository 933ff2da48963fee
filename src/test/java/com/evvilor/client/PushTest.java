/*
 * Runs the notification features end to end: enabling from the You tab, the settings dialog,
 * per-contact mute, and pushes turned into notifications. enable is the shared entry point. It
 * accepts Android's permission prompt and waits until PushState holds a bindingId, which the other
 * tests then pass to TalqDevice.deliver or compare with what TalqRunner.SERVER holds for the
 * installation. shown and waitForNotification read what the app posted through Robolectric's
 * NotificationManager shadow.
 */
package com.evvilor.client;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.CheckBox;

import com.evvilor.host.TalqRunner;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** Notification settings, push registration and push receipt. */
public class PushTest extends Screens {
    /** Enables notifications from the You tab, granting Android's permission when asked. */
    static String enable(Activity app) throws Exception {
        // The dialog says Android notifications are off; its positive button leads to the
        // permission request, which is granted here.
        tap(app, "You");
        tap(app, "Notifications");
        assertTrue(waitFor(app, "Android notifications are off."));
        press(BUTTON_POSITIVE);
        TalqDevice.answerPermission(app, true);
        // PushState.read may throw before the state exists, so an error counts as not yet; the
        // wait allows up to 15 seconds for registration to finish.
        assertTrue(TalqDevice.idle(() -> {
            try { return !PushState.read(app).optString("bindingId").isEmpty(); } catch (Exception e) { return false; }
        }, 15_000));
        return PushState.read(app).getString("bindingId");
    }

    static List<Notification> shown() {
        return shadowOf(RuntimeEnvironment().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Named like Robolectric's RuntimeEnvironment, but it only returns the application.
     */
    static android.app.Application RuntimeEnvironment() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    /**
     * Compares the text with each notification's text and title; when several match, the last one
     * in the list is kept.
     */
    static Notification waitForNotification(String text) {
        Notification[] found = new Notification[1];
        TalqDevice.idle(() -> {
            for (Notification notification : shown())
                if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        || text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) found[0] = notification;
            return found[0] != null;
        }, 15_000);
        if (found[0] == null) throw new AssertionError("No notification \"" + text + "\"");
        return found[0];
    }

    @Test public void registrationRunsThroughWorkManagerAndKeepsTheBinding() throws Exception {
        Activity app = signUp(fresh("registered"), true);
        String binding = enable(app);
        JSONObject state = PushState.read(app);
        // The server's binding for this installation must equal the stored one, and sessionHash
        // must be the hash of the signed-in session's token.
        assertEquals(binding, TalqRunner.SERVER.binding(state.getString("installationId")));
        assertEquals(PushState.hash(SessionState.token), state.getString("sessionHash"));
        assertTrue(state.getBoolean("enabled"));
    }

    @Test public void settingsShowStatusSwitchesOfferTurnOffAndMute() throws Exception {
        String me = fresh("settler");
        Peer friend = new Peer(fresh("noisy"));
        Activity app = signUp(me, true);
        // The offer dialog appears after the first connect; declining it here lets the end of the
        // test check that a relaunch does not offer it again.
        assertTrue("the offer follows the first connect", TalqDevice.dialog().contains("Stay connected"));
        press(BUTTON_NEGATIVE);
        String binding = enable(app);
        tap(app, "Notifications");
        assertTrue(waitFor(app, "Messages and friend requests are enabled."));
        // Both checkboxes start unchecked; clicking them turns announcements on and switches the
        // message channel to PushManager.BING_CHANNEL.
        find(dialog().getWindow().getDecorView(), CheckBox.class, "Allow TALQ service announcements").performClick();
        find(dialog().getWindow().getDecorView(), CheckBox.class, "Use TALQ-Bing for message alerts").performClick();
        assertTrue(TalqDevice.idle(() -> {
            try { return PushState.read(app).getBoolean("announcements"); } catch (Exception e) { return false; }
        }, 10_000));
        assertEquals(PushManager.BING_CHANNEL, PushManager.messageChannel(app));
        // The positive button of this dialog turns notifications off; the server then drops the
        // installation's binding and the stored bindingId becomes empty.
        press(BUTTON_POSITIVE);
        String installation = PushState.read(app).getString("installationId");
        assertTrue("Turn off deletes the device", TalqDevice.idle(() -> TalqRunner.SERVER.binding(installation) == null, 10_000));
        assertEquals("", PushState.read(app).getString("bindingId"));
        assertFalse(binding.isEmpty());

        // The Peer built from the app's session token stands for the app's own user.
        friend.befriend(new Peer(me, SessionState.token));
        tap(app, "Chats");
        tap(app, "New chat");
        // Opens a chat with the first contact, then picks the second contact-options item, which
        // opens the notifications dialog for that friend.
        choose(0);
        tap(app, "Contact options");
        choose(1);
        assertTrue(waitFor(app, "Notifications from " + friend.name));
        press(BUTTON_POSITIVE);
        // Muting is one-sided: the app user's preference for the friend becomes muted, while the
        // friend's preference for the app user stays unmuted.
        assertTrue(TalqDevice.idle(() -> {
            try { return friend.get("push/preferences?username=" + me).getBoolean("muted") == false
                    && new Peer(me, SessionState.token).get("push/preferences?username=" + friend.name).getBoolean("muted"); }
            catch (Exception e) { return false; }
        }, 10_000));
        tap(app, "Contact options");
        choose(1);
        assertTrue(waitFor(app, "Notifications are muted on your devices."));
        assertEquals("Unmute", dialog().getButton(BUTTON_POSITIVE).getText().toString());

        // Relaunching goes through an activity that finishes and hands over to the chats screen.
        TalqDevice.close(app);
        Activity again = TalqDevice.launch();
        TalqDevice.idle(again::isFinishing, 10_000);
        Activity chats = TalqDevice.follow(again);
        assertTrue(waitFor(chats, "Connected"));
        assertFalse("offered once", TalqDevice.dialog().contains("Stay connected"));
    }

    @Test public void dataMessagesBecomeNeutralNotificationsThatOpenTheChat() throws Exception {
        String me = fresh("sleeper");
        Peer friend = new Peer(fresh("caller")), asker = new Peer(fresh("knocker"));
        Activity app = signUp(me, true);
        friend.befriend(new Peer(me, SessionState.token));
        String binding = enable(app);
        String installation = PushState.read(app).getString("installationId");
        // With the app closed, each notification below follows a delivery of the binding.
        TalqDevice.close(app);

        friend.connect().await("ready");
        friend.say(me, "Are you there?");
        TalqDevice.deliver(Map.of("binding", binding));
        // The notification carries a neutral text rather than the message body, and a generic
        // title rather than the sender.
        Notification message = waitForNotification("You have a new message");
        assertEquals("TALQ", message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        asker.post("friends/request", "username", me);
        TalqDevice.deliver(Map.of("binding", binding));
        waitForNotification("You have a new friend request");

        // An announcement is shown by its own title, and the server must record that this
        // installation acknowledged it.
        TalqRunner.SERVER.announce("Maintenance tonight", "TALQ restarts at 2 AM.", "open", true);
        TalqDevice.deliver(Map.of("binding", binding));
        waitForNotification("Maintenance tonight");
        assertTrue(TalqDevice.idle(() -> TalqRunner.SERVER.acknowledged(installation), 10_000));

        // Replaying the message notification's saved intent starts an activity that finishes and
        // forwards to the chat with the sender, which shows the message.
        Activity opened = TalqDevice.start(shadowOf(message.contentIntent).getSavedIntent());
        TalqDevice.idle(opened::isFinishing, 10_000);
        Activity chat = TalqDevice.follow(opened);
        assertTrue(waitFor(chat, "Are you there?"));
        assertTrue(TalqDevice.screen(chat).contains(friend.name));
        friend.close();
    }
}
