/*
 * End-to-end tests that sign a user in on the device and drive ChatActivity, while Peer objects
 * act as the other users against the server. A Peer works through requests (post, get) and through
 * a live connection (connect, send, await). Each test makes fresh usernames so accounts never
 * collide, sets up the friendship first where messaging needs it, and closes the peer's connection
 * at the end. Assertions read either the rendered screen text, the server's state as seen by the
 * peer, or events the peer receives.
 */
package com.evvilor.client;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/** Chats list, conversation, typing and contacts, each through ChatActivity. */
public class ChatTest extends Screens {
    @Test public void chatsListShowsPreviewUnreadSearchAndNewChat() throws Exception {
        Peer me = new Peer(fresh("reader")), friend = new Peer(fresh("writer"));
        friend.befriend(me);
        // The friend waits for its connection to report ready before sending, so the message
        // exists before the user signs in.
        friend.connect().await("ready");
        friend.say(me.name, "See you at noon");
        Activity chats = signIn(me.name);
        assertTrue(waitFor(chats, "See you at noon"));
        // The row must show name, preview and an HH:mm time on consecutive lines; the screen dump
        // serves as the failure message.
        assertTrue(TalqDevice.screen(chats), TalqDevice.screen(chats).matches("(?s).*" + friend.name + "\nSee you at noon\n\\d\\d:\\d\\d.*"));
        find(chats, View.class, "1 unread");

        type(chats, "Search conversations", "nobody");
        assertTrue(waitFor(chats, "No conversations yet"));
        // The first five letters of the username, upper-cased, must still find the thread, so the
        // search ignores case and matches part of a name.
        type(chats, "Search conversations", friend.name.substring(0, 5).toUpperCase(Locale.ROOT));
        assertTrue(waitFor(chats, "See you at noon"));

        tap(chats, "New chat");
        assertTrue(TalqDevice.dialog().contains(friend.name));
        // The New chat dialog lists friends and uses its negative button for looking up a
        // username; choosing the first item opens that friend's conversation.
        assertEquals("Find username", dialog().getButton(BUTTON_NEGATIVE).getText().toString());
        choose(0);
        assertTrue(waitFor(chats, "See you at noon"));
        assertTrue(TalqDevice.screen(chats).contains("Message"));
        friend.close();
    }

    @Test public void conversationPagesSendsReceivesAndReads() throws Exception {
        Peer me = new Peer(fresh("talker")), friend = new Peer(fresh("answer"));
        friend.befriend(me);
        friend.connect().await("ready");
        long last = 0;
        // Sending 105 notes exceeds one page: the opened conversation shows the last 100 (Note 005
        // to Note 104), and the earlier five arrive through Load earlier messages.
        for (int i = 0; i < 105; i++) {
            last = friend.say(me.name, String.format("Note %03d", i));
        }
        Activity chat = signIn(me.name);
        tapRow(chat, friend.name);
        assertTrue(waitFor(chat, "Note 104"));
        String page = TalqDevice.screen(chat);
        assertTrue(page, page.contains("Today") && page.contains("Note 005") && !page.contains("Note 004"));
        tap(chat, "Load earlier messages");
        assertTrue(waitFor(chat, "Note 000"));
        // Opening the conversation reports reading up to the newest message, which the sender sees
        // as its outgoing read point.
        assertEquals(friend.get("receipts?username=" + me.name).getLong("outgoingReadThrough"), last);

        type(chat, "Message", "hello there");
        find(chat, View.class, "Send message").performClick();
        // The caption reads Sending... until the server accepts the message, then Sent, then Read
        // once the friend posts a receipt through that id.
        assertTrue(TalqDevice.screen(chat).contains("Sending..."));
        long sent = friend.await("message").getJSONObject("message").getLong("id");
        assertTrue(waitFor(chat, "·  Sent"));
        TalqDevice.idle(500);
        friend.post("receipts", "username", me.name, "throughMessageId", sent);
        assertTrue(waitFor(chat, "·  Read"));

        long reply = friend.say(me.name, "Got it");
        assertTrue(waitFor(chat, "Got it"));
        // Polls for up to ten seconds, because a message arriving in an open conversation is
        // marked read asynchronously.
        assertTrue(TalqDevice.idle(() -> {
            try { return friend.get("receipts?username=" + me.name).getLong("outgoingReadThrough") == reply; }
            catch (Exception e) { return false; }
        }, 10_000));

        // A long press on a message copies its body to the clipboard.
        find(chat, TextView.class, "Got it").performLongClick();
        ClipboardManager clipboard = chat.getSystemService(ClipboardManager.class);
        assertEquals("Got it", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(chat, "Contact options");
        choose(0);
        ((EditText) ((android.view.ViewGroup) find(dialog().getWindow().getDecorView(), EditText.class, friend.name).getParent())
                .getChildAt(0)).setText("Sam");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(chat, "Sam"));
        tap(chat, "Back to conversations");
        assertTrue(TalqDevice.screen(chat).contains("Sam\nGot it"));
        friend.close();
    }

    @Test public void typingShowsBothWaysAndHides() throws Exception {
        Peer me = new Peer(fresh("typist")), friend = new Peer(fresh("watcher"));
        Activity chat = chatWithFriend(me, friend);

        // An incoming typing event shows the indicator, and a message from the same sender clears
        // it at once.
        friend.send("type", "typing", "recipient", me.name, "active", true);
        assertTrue(waitFor(chat, "Typing…"));
        friend.send("type", "send", "requestId", "r2", "recipient", me.name, "body", "Here it is");
        assertTrue(waitFor(chat, "Here it is"));
        assertFalse(TalqDevice.screen(chat).contains("Typing…"));

        friend.send("type", "typing", "recipient", me.name, "active", true);
        assertTrue(waitFor(chat, "Typing…"));
        // Without a message the indicator hides on its own; this waits up to nine seconds for
        // that.
        TalqDevice.idle(() -> !TalqDevice.screen(chat).contains("Typing…"), 9_000);
        assertFalse("hides after a pause", TalqDevice.screen(chat).contains("Typing…"));

        // A single typed character is enough to send the peer a typing event with active true.
        type(chat, "Message", "h");
        JSONObject typing = friend.await("typing");
        assertEquals(me.name, typing.getString("username"));
        assertTrue(typing.getBoolean("active"));
        friend.close();
    }

    @Test public void contactsAddRequestAcceptDeclineAndBlock() throws Exception {
        String me = fresh("social");
        Peer wanted = new Peer(fresh("wanted")), asker = new Peer(fresh("asker")), pest = new Peer(fresh("pest"));
        Activity app = signUp(me, false);
        tap(app, "Contacts");
        tap(app, "Add friend");
        EditText field = find(dialog().getWindow().getDecorView(), EditText.class, "TALQ username");
        // A random name that no account is expected to hold leaves the dialog open with an error
        // on the field.
        field.setText("nobody_" + System.nanoTime() % 1000);
        press(BUTTON_POSITIVE);
        assertTrue(TalqDevice.idle(() -> field.getError() != null, 10_000));
        assertEquals("Username not found", field.getError().toString());
        field.setText(wanted.name);
        press(BUTTON_POSITIVE);
        // A found user who is not a friend opens a screen offering a request; after sending, the
        // other side lists it as incoming.
        assertTrue(waitFor(app, "Become friends to message each other"));
        tap(app, "Send friend request");
        assertTrue(waitFor(app, "Waiting for friend acceptance"));
        assertEquals("incoming", wanted.get("friends").getJSONArray("friends").getJSONObject(0).getString("direction"));

        asker.post("friends/request", "username", me);
        pest.post("friends/request", "username", me);
        tap(app, "Back to conversations");
        // The two incoming requests appear as the Contacts count, and accepting one drops the
        // count to 1.
        assertTrue(waitFor(app, "Contacts (2)"));
        tap(app, "Contacts (2)");
        tap(app, "Requests (2)");
        tapRow(app, asker.name);
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(app, "Contacts (1)"));
        tapRow(app, pest.name);
        // Declining removes the row, and adding that user again reports the decline instead of
        // sending a new request.
        press(BUTTON_NEGATIVE);
        assertTrue(TalqDevice.idle(() -> !TalqDevice.screen(app).contains(pest.name), 10_000));
        tap(app, "Add friend");
        find(dialog().getWindow().getDecorView(), EditText.class, "TALQ username").setText(pest.name);
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(app, "Friend request declined"));
        tap(app, "Back to conversations");
        tap(app, "Contacts");
        tap(app, "Friends");
        tapRow(app, asker.name);
        assertTrue(waitFor(app, "Message"));

        tap(app, "Contact options");
        // The third contact option blocks once confirmed; the blocked user's next request then
        // fails with a message starting 403, polled for up to ten seconds.
        choose(2);
        press(BUTTON_POSITIVE);
        assertTrue(TalqDevice.idle(() -> {
            try { asker.post("friends/request", "username", me); return false; }
            catch (IllegalStateException refused) { return refused.getMessage().startsWith("403"); }
            catch (Exception other) { return false; }
        }, 10_000));
    }
}
