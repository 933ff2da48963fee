/*
 * Wraps one JSON state object and keeps six named sections inside it, each fetched or created once
 * in the constructor, so every later write lands in the same tree that snapshot serialises. Rows
 * enter through add, which keeps each peer's array sorted by id and moves the live cursor.
 * summaries and friends merge server lists into that same tree. Readers such as threads, friends
 * and requests build fresh lists from the current sections on every call, and every title comes
 * from the nickname section, falling back to the username.
 */
package com.evvilor.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local chat model behind ChatActivity, kept as one JSON snapshot: messages per peer in id
 * order, unread counts, friendships, nicknames, drafts, read receipts and the live cursor.
 */
final class ChatData {
    record Friend(String username, String title, String status, String direction) { }
    record ThreadRow(String username, String title, String preview, String time, int unread) { }

    private final JSONObject state;
    private final JSONObject messages, unread, friends, nicknames, drafts, receipts;

    /**
     * The passed object is kept by reference, so changes made here show up in the caller's object
     * and the reverse.
     */
    ChatData(JSONObject state) throws JSONException {
        this.state = state;
        messages = section("messages"); unread = section("unread"); friends = section("friends");
        nicknames = section("nicknames"); drafts = section("drafts"); receipts = section("receipts");
    }

    /**
     * A missing or non-object section is replaced by an empty object stored back into state, so
     * the fields always point into state itself.
     */
    private JSONObject section(String name) throws JSONException {
        JSONObject value = state.optJSONObject(name);
        if (value == null) { value = new JSONObject(); state.put(name, value); }
        return value;
    }

    String snapshot() { return state.toString(); }

    /** The highest message id that arrived live; the socket asks for events after it. */
    long cursor() { return state.optLong("cursor"); }

    /**
     * Inserts the row in id order and returns true, or replaces the row held under the same id
     * and returns false. Only a new incoming row marked unread raises the unread count.
     */
    boolean add(JSONObject row, boolean live, boolean markUnread) throws JSONException {
        String peer = row.getString("peer");
        long id = row.getLong("id");
        JSONArray rows = messages.optJSONArray(peer);
        if (rows == null) { rows = new JSONArray(); messages.put(peer, rows); }
        // The cursor advances even when the row only replaces one already held; rows merged with
        // live false never move it.
        if (live && id > cursor()) state.put("cursor", id);
        int at = rows.length();
        // Scans for the first row with a higher id. A row with the same id is replaced in place
        // and nothing else changes, including the unread count.
        for (int i = 0; i < rows.length(); i++) {
            long held = rows.getJSONObject(i).optLong("id");
            if (held == id) { rows.put(i, row); return false; }
            if (held > id) { at = i; break; }
        }
        // Shifts rows from the insertion point one slot right, starting by appending a copy of the
        // last row. With ids 1, 3, 5 and a new id 4, at is 2: the array becomes 1, 3, 5, 5 and
        // then 1, 3, 4, 5.
        for (int i = rows.length(); i > at; i--) rows.put(i, rows.get(i - 1));
        rows.put(at, row);
        // Rows flagged out are this account's own and never count as unread.
        if (markUnread && !row.optBoolean("out")) unread.put(peer, unread.optInt(peer) + 1);
        return true;
    }

    List<JSONObject> messages(String peer) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray rows = messages.optJSONArray(peer);
        if (rows != null) for (int i = 0; i < rows.length(); i++) result.add(rows.optJSONObject(i));
        return result;
    }

    /** One row per peer with messages, newest conversation first. */
    List<ThreadRow> threads(String filter) {
        List<JSONObject> newest = new ArrayList<>();
        for (Iterator<String> peers = messages.keys(); peers.hasNext();) {
            String peer = peers.next();
            JSONArray rows = messages.optJSONArray(peer);
            // Each array is kept in id order, so the last row is the peer's newest message.
            if (rows != null && rows.length() > 0 && matches(peer, filter)) newest.add(rows.optJSONObject(rows.length() - 1));
        }
        // Sorting those newest rows by id, highest first, orders conversations by latest activity:
        // a peer whose newest id is 9 comes before one at 7.
        newest.sort(Comparator.comparingLong((JSONObject last) -> last.optLong("id")).reversed());
        List<ThreadRow> result = new ArrayList<>();
        for (JSONObject last : newest) {
            String peer = last.optString("peer");
            result.add(new ThreadRow(peer, title(peer), last.optString("body"), last.optString("createdAt"), unread.optInt(peer)));
        }
        return result;
    }

    /** Merges GET conversations: each peer's newest message and the server's unread count. */
    void summaries(JSONArray conversations, String self) throws JSONException {
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversation = conversations.getJSONObject(i);
            String peer = conversation.getString("username");
            JSONObject last = conversation.optJSONObject("lastMessage");
            if (last != null) {
                boolean own = last.getString("senderUsername").equals(self);
                // own marks a message this account sent as out. Such a row never counts as unread
                // and is the kind of row that gets a delivery caption.
                add(new JSONObject().put("id", last.getLong("id")).put("peer", peer).put("out", own)
                        .put("body", last.getString("body")).put("createdAt", last.optString("createdAt"))
                        .put("image", last.optJSONObject("image")), false, false);
            }
            // The server's count replaces whatever add or earlier calls left. It is 0 when the
            // field is absent, and it is written even for a conversation without a last message.
            unread.put(peer, conversation.optInt("unread"));
        }
    }

    /** Replaces the friendships with the server's list. */
    void friends(JSONArray list) throws JSONException {
        // Empties the section in place through its key iterator, so the object shared with state
        // is kept rather than replaced.
        for (Iterator<String> names = friends.keys(); names.hasNext();) { names.next(); names.remove(); }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            relation(item.getString("username"), item.optString("status", "none"), item.optString("direction", "none"));
        }
    }

    /** Accepted friends, or pending requests in both directions, by title. */
    List<Friend> friends(String filter, boolean requests) {
        List<Friend> result = new ArrayList<>();
        for (Iterator<String> names = friends.keys(); names.hasNext();) {
            Friend friend = friend(names.next());
            // requests true keeps pending entries in either direction; false keeps accepted ones.
            if (friend.status().equals(requests ? "pending" : "accepted") && matches(friend.username(), filter))
                result.add(friend);
        }
        // Sorted by lowercased title, so a nickname decides the position rather than the username.
        result.sort(Comparator.comparing(friend -> friend.title().toLowerCase(Locale.ROOT)));
        return result;
    }

    Friend friend(String peer) {
        JSONObject item = friends.optJSONObject(peer);
        // A peer with no stored relation reports status and direction none instead of null.
        return new Friend(peer, title(peer), item == null ? "none" : item.optString("status", "none"),
                item == null ? "none" : item.optString("direction", "none"));
    }

    void relation(String peer, String status, String direction) throws JSONException {
        friends.put(peer, new JSONObject().put("status", status).put("direction", direction));
    }

    /** Incoming friend requests still waiting for an answer. */
    int requests() {
        int count = 0;
        for (Iterator<String> names = friends.keys(); names.hasNext();) {
            Friend friend = friend(names.next());
            // Only pending entries in the incoming direction count; outgoing requests are left
            // out.
            if (friend.status().equals("pending") && friend.direction().equals("incoming")) count++;
        }
        return count;
    }

    int unread() {
        int total = 0;
        for (Iterator<String> peers = unread.keys(); peers.hasNext();) total += unread.optInt(peers.next());
        return total;
    }

    /**
     * Sets the count to 0 rather than removing the peer.
     */
    void read(String peer) throws JSONException { unread.put(peer, 0); }

    String title(String peer) { return nicknames.optString(peer, peer); }

    /** A blank nickname clears it, so the username shows again. */
    void rename(String peer, String nickname) throws JSONException {
        // The nickname is stored trimmed, and a name of only spaces counts as blank.
        if (nickname.trim().isEmpty()) nicknames.remove(peer); else nicknames.put(peer, nickname.trim());
    }

    String draft(String peer) { return drafts.optString(peer, ""); }

    void draft(String peer, String text) throws JSONException {
        if (text.isEmpty()) drafts.remove(peer); else drafts.put(peer, text);
    }

    /** Read points only move forward. */
    void receipt(String peer, long incomingReadThrough, long outgoingReadThrough) throws JSONException {
        // Each side keeps the larger of the new and stored value: a receipt of 5 after one of 8
        // keeps 8. A peer with no receipt starts from 0.
        receipts.put(peer, new JSONObject()
                .put("incoming", Math.max(incomingReadThrough, readThrough(peer, false)))
                .put("outgoing", Math.max(outgoingReadThrough, readThrough(peer, true))));
    }

    /** outgoing: how far the peer has read this account's messages; else how far this account read theirs. */
    long readThrough(String peer, boolean outgoing) {
        JSONObject receipt = receipts.optJSONObject(peer);
        return receipt == null ? 0 : receipt.optLong(outgoing ? "outgoing" : "incoming");
    }

    long lastIncoming(String peer) {
        List<JSONObject> rows = messages(peer);
        // Walks back from the newest row to the first row not flagged out. Returns 0 when there
        // are no rows or all of them are this account's own.
        for (int i = rows.size() - 1; i >= 0; i--) if (!rows.get(i).optBoolean("out")) return rows.get(i).optLong("id");
        return 0;
    }

    /** The caption of an outgoing row. */
    String delivery(String peer, long id) { return readThrough(peer, true) >= id ? "Read" : "Sent"; }

    private boolean matches(String peer, String filter) {
        // A null filter is treated as blank. Username and title are both compared
        // case-insensitively with Locale.ROOT, so a peer matches on either.
        String needle = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        return peer.toLowerCase(Locale.ROOT).contains(needle) || title(peer).toLowerCase(Locale.ROOT).contains(needle);
    }
}
