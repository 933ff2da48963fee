/*
 * Tests the Discover tab, the public display name and blocked users. Peer accounts placed in an
 * area by locate become the people the signed-in user sees. The flows cover the area search and
 * its field error, the radius filter, paging with Load more, the per-person action button, the
 * discoverable switch and removing the location. Server-side effects are checked through a Peer
 * that holds the app's own session token, reading profile/location or the discovery results.
 */
package com.evvilor.client;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Discover, the public display name and blocked users. */
public class DiscoverTest extends Screens {
    /** The action button in the row of the person with this name. */
    static Button action(Activity activity, String name) {
        // Climbs from the name's text view to the nearest ancestor holding one of the five action
        // labels, then returns the first Button among that ancestor's direct children, or throws
        // AssertionError if none is direct.
        View row = find(activity, TextView.class, name);
        while (!(row instanceof ViewGroup) || find(row, Button.class, "Add friend") == null && find(row, Button.class, "Pending") == null
                && find(row, Button.class, "Respond") == null && find(row, Button.class, "Friends") == null
                && find(row, Button.class, "Declined") == null) row = (View) row.getParent();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
            if (((ViewGroup) row).getChildAt(i) instanceof Button) return (Button) ((ViewGroup) row).getChildAt(i);
        throw new AssertionError("No action for " + name);
    }

    /**
     * Counts occurrences by splitting with limit -1, which keeps trailing empty parts; for example
     * "a,b," split on "," gives 3 parts, so the count is 2.
     */
    static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    @Test public void discoverChoosesAreaFindsPeoplePagesAndTurnsOff() throws Exception {
        Peer near = new Peer(fresh("near")).locate("28801"), far = new Peer(fresh("far")).locate("28202");
        // Ten extra accounts in one area make the nearby list long enough that Load more appears.
        for (int i = 0; i < 10; i++) new Peer(fresh("crowd")).locate("Black Mountain");
        String me = fresh("explorer");
        Activity app = signUp(me, false);
        tap(app, "Discover");
        assertTrue(waitFor(app, "Discover is off"));
        find(app, Button.class, "Choose your area").performClick();
        // A single letter is refused by the field itself, before any search runs.
        type(app, "Enter a city or ZIP code", "A");
        tap(app, "Find area");
        assertEquals("Enter your city and state, or ZIP code", find(app, EditText.class, "A").getError().toString());
        type(app, "A", "Springfield");
        tap(app, "Find area");
        // An ambiguous name opens a dialog of matches; declining it lets a ZIP code be tried
        // instead, and confirming that area turns Discover on.
        assertTrue(waitFor(app, "Springfield, MO"));
        assertTrue(TalqDevice.dialog().contains("Springfield, IL"));
        press(BUTTON_NEGATIVE);
        type(app, "Springfield", "28787");
        tap(app, "Find area");
        assertTrue(waitFor(app, "Weaverville, NC"));
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(app, "People nearby"));
        assertTrue(waitFor(app, near.name));
        // Before the radius is narrowed, the far account may be listed or still behind Load more,
        // so either is accepted.
        assertTrue(TalqDevice.screen(app).contains(far.name) || TalqDevice.screen(app).contains("Load more"));

        // Narrowing to 25 miles drops the far account, and the number of crowd rows shown must
        // grow after Load more.
        tap(app, "25 mi");
        assertTrue(waitFor(app, "Load more"));
        assertFalse(TalqDevice.screen(app).contains(far.name));
        int shown = count(TalqDevice.screen(app), "Black Mountain, NC");
        tap(app, "Load more");
        assertTrue(TalqDevice.idle(() -> count(TalqDevice.screen(app), "Black Mountain, NC") > shown, 10_000));
        tap(app, "Refresh");
        assertTrue(waitFor(app, near.name));

        action(app, near.name).performClick();
        // Sending a request turns the button into a disabled Pending.
        assertTrue(TalqDevice.idle(() -> action(app, near.name).getText().toString().equals("Pending"), 10_000));
        assertFalse(action(app, near.name).isEnabled());

        tap(app, "Edit");
        find(app, Switch.class, "Discoverable nearby").performClick();
        // Reads as the app's own account, polling until the switch change turns discoveryEnabled
        // off on the server.
        Peer self = new Peer(me, SessionState.token);
        assertTrue(TalqDevice.idle(() -> {
            try { return !self.get("profile/location").getBoolean("discoveryEnabled"); } catch (Exception e) { return false; }
        }, 10_000));
        tap(app, "Remove my location");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(app, "Location removed. Discover is off."));
        assertFalse(self.get("profile/location").getBoolean("hasLocation"));
    }

    @Test public void editDuringAnEnableStillAppliesTheSave() throws Exception {
        String me = fresh("enabler");
        Activity app = signUp(me, false);
        Peer self = new Peer(me, SessionState.token).locate("28787");
        // The location is set through the API and Discover is then switched off, so the tab offers
        // Enable Discover.
        Peer.call("PATCH", "profile/location", DiscoveryApi.object("discoveryEnabled", false), self.token);
        tap(app, "Discover");
        assertTrue(waitFor(app, "Enable Discover"));
        find(app, Button.class, "Enable Discover").performClick();
        // Edit is tapped straight after Enable, yet the enable must still reach the server and the
        // screen must reach its loaded state.
        find(app, Button.class, "Edit").performClick();
        assertTrue(waitFor(app, "Refresh"));
        assertTrue(self.get("profile/location").getBoolean("discoveryEnabled"));
    }

    @Test public void relationshipsMapToTheRowButtons() throws Exception {
        String me = fresh("mapper");
        Activity app = signUp(me, false);
        Peer self = new Peer(me, SessionState.token).locate("28787");
        Peer asking = new Peer(fresh("asking")).locate("28787"), asked = new Peer(fresh("asked")).locate("28787");
        Peer friend = new Peer(fresh("friend")).locate("28787"), refusing = new Peer(fresh("refusing")).locate("28787");
        // Each peer gets one relationship: an incoming request, an outgoing request, a friendship,
        // and an outgoing request that was declined; each maps to its own button label.
        asking.post("friends/request", "username", me);
        self.post("friends/request", "username", asked.name);
        friend.befriend(self);
        self.post("friends/request", "username", refusing.name);
        refusing.post("friends/respond", "username", me, "accept", false);
        tap(app, "Discover");
        assertTrue(waitFor(app, refusing.name));
        assertEquals("Respond", action(app, asking.name).getText().toString());
        assertEquals("Pending", action(app, asked.name).getText().toString());
        assertEquals("Friends", action(app, friend.name).getText().toString());
        assertEquals("Declined", action(app, refusing.name).getText().toString());
        assertFalse(action(app, refusing.name).isEnabled());
        // Responding and confirming accepts the request, which turns Respond into Friends.
        action(app, asking.name).performClick();
        press(BUTTON_POSITIVE);
        assertTrue(TalqDevice.idle(() -> action(app, asking.name).getText().toString().equals("Friends"), 10_000));
    }

    @Test public void displayNameShowsInDiscoverAndBlockedUsersUnblock() throws Exception {
        String me = fresh("named");
        Activity app = signUp(me, false);
        Peer self = new Peer(me, SessionState.token).locate("28787"), viewer = new Peer(fresh("viewer")).locate("28801");
        tap(app, "You");
        tap(app, "Public display name");
        EditText name = (EditText) find(dialog().getWindow().getDecorView(), EditText.class, me);
        // An empty name is refused with a field error before the valid one is saved.
        name.setText("");
        press(BUTTON_POSITIVE);
        assertTrue(TalqDevice.idle(() -> name.getError() != null, 10_000));
        name.setText("Ace of Talq");
        press(BUTTON_POSITIVE);
        assertTrue(TalqDevice.idle(() -> "Display name saved".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // The saved name reaches other users through their discovery results.
        assertTrue(viewer.get("discovery?radiusMiles=25").toString().contains("\"displayName\":\"Ace of Talq\""));

        tap(app, "Discover");
        assertTrue(waitFor(app, viewer.name));
        View row = find(app, TextView.class, viewer.name);
        while (!((View) row.getParent()).isLongClickable()) row = (View) row.getParent();
        ((View) row.getParent()).performLongClick();
        choose(0);
        press(BUTTON_POSITIVE);
        assertTrue(TalqDevice.idle(() -> !TalqDevice.screen(app).contains(viewer.name) && TalqDevice.screen(app).contains("People nearby"), 10_000));
        assertFalse(viewer.get("discovery?radiusMiles=25").toString().contains(me));

        tap(app, "You");
        tap(app, "Blocked users");
        assertTrue(waitFor(app, viewer.name));
        // The first blocked entry is unblocked once confirmed, and reopening the list then reports
        // that none remain.
        choose(0);
        press(BUTTON_POSITIVE);
        assertTrue(TalqDevice.idle(() -> "User unblocked".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        tap(app, "Blocked users");
        assertTrue(TalqDevice.idle(() -> "You have no blocked users".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        self.get("profile");
    }
}
