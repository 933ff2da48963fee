/*
 * Base class for the UI tests. It runs under TalqRunner, resets the static session and boots the
 * device before each test, and offers helpers that act like a user on views found by their text.
 * Lookups go through find, which matches visible text, hints or content descriptions; taps and
 * button presses idle the looper for 100 ms after clicking so the app can react. submit, signIn,
 * signUp and chatWithFriend chain these into whole flows that end on a connected chats or chat
 * screen.
 */
package com.evvilor.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvilor.host.TalqRunner;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens as a user would, through the device's part of the run. */
@RunWith(TalqRunner.class)
public abstract class Screens {
    private static final AtomicInteger NAMES = new AtomicInteger();
    static final String PASSWORD = "correct horse";

    @Before public void boot() {
        // SessionState is static, so without this a token from the previous test would carry into
        // this one.
        SessionState.token = null; SessionState.username = null;
        TalqDevice.boot();
    }

    /** A username no earlier test has taken on the shared server. */
    static String fresh(String stem) { return stem + "_" + NAMES.incrementAndGet() + "_" + System.nanoTime() % 100000; }

    static boolean waitFor(Activity activity, String text) {
        // Searches both the activity and the latest dialog, polling for up to 10 seconds; false
        // means the text never appeared.
        return TalqDevice.idle(() -> TalqDevice.screen(activity).contains(text) || TalqDevice.dialog().contains(text), 10_000);
    }

    /**
     * Checks the root first, then its children depth-first, and returns the first match or null. A
     * match needs the given type, a shown view, and a text, hint or content description equal to
     * the text, so hidden views never match.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        boolean labelled = root instanceof TextView && (text.equals(String.valueOf(((TextView) root).getText()))
                || text.equals(String.valueOf(((TextView) root).getHint())));
        if (type.isInstance(root) && root.isShown() && (labelled || text.equals(String.valueOf(root.getContentDescription()))))
            return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T find(Activity activity, Class<T> type, String text) {
        T found = find(activity.getWindow().getDecorView(), type, text);
        // On failure the message includes the screen's text, to show what was there instead.
        assertNotNull("No " + type.getSimpleName() + " \"" + text + "\" on\n" + TalqDevice.screen(activity), found);
        return found;
    }

    static void tap(Activity activity, String text) {
        // performClick returns false when the view has no click listener, so tapping a label
        // without one fails here.
        assertTrue(find(activity, View.class, text).performClick());
        TalqDevice.idle(100);
    }

    static void type(Activity activity, String field, String text) { find(activity, EditText.class, field).setText(text); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Fills the sign-in or create-account form and sends it; returns the screen that follows. */
    static Activity submit(Activity form, String name, String password, boolean keep, String button) {
        type(form, "Username", name);
        type(form, "Password (8–128 characters)", password);
        find(form, android.widget.CheckBox.class, "Keep me signed in").setChecked(keep);
        tap(form, button);
        // Waits until the progress text with … leaves the form or the form finishes. follow then
        // gives the next activity, and when there is none the form itself is returned.
        TalqDevice.idle(() -> !TalqDevice.screen(form).contains("…") || form.isFinishing(), 10_000);
        Activity next = TalqDevice.follow(form);
        return next == null ? form : next;
    }

    /** An existing account, signed in through the form, on the chats screen. */
    static Activity signIn(String name) {
        Activity form = TalqDevice.launch();
        assertTrue(waitFor(form, "Sign in to TALQ"));
        Activity chats = submit(form, name, PASSWORD, false, "Sign in");
        assertTrue(TalqDevice.screen(chats), chats instanceof ChatActivity);
        assertTrue(waitFor(chats, "Connected"));
        return chats;
    }

    /** Taps the list row that shows the text, as a finger on it would. */
    static void tapRow(Activity activity, String text) {
        View label = find(activity, TextView.class, text);
        View row = label;
        while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        TalqDevice.idle(100);
    }

    static void choose(int item) {
        org.robolectric.Shadows.shadowOf(dialog()).clickOnItem(item);
        TalqDevice.idle(100);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        TalqDevice.idle(100);
    }

    /** Two friends, the friend connected and greeting; the app signed in with their chat open. */
    static Activity chatWithFriend(Peer me, Peer friend) throws Exception {
        friend.befriend(me);
        // The friend waits for ready before saying Hello, so the message goes out on a live
        // socket, and says it before the app signs in; the chat is then opened from the list and
        // must show Hello.
        friend.connect().await("ready");
        friend.say(me.name, "Hello");
        Activity chat = signIn(me.name);
        tapRow(chat, friend.name);
        assertTrue(waitFor(chat, "Hello"));
        return chat;
    }

    /** A new account, signed in, on the chats screen. */
    static Activity signUp(String name, boolean keep) {
        Activity form = TalqDevice.launch();
        assertTrue(waitFor(form, "Sign in to TALQ"));
        tap(form, "New here? Create account");
        Activity chats = submit(form, name, PASSWORD, keep, "Create account");
        assertTrue(TalqDevice.screen(chats), chats instanceof ChatActivity);
        assertTrue(waitFor(chats, "Connected"));
        return chats;
    }
}
