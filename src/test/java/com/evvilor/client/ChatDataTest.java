/*
 * Unit tests of ChatData with no device or server. Each test starts from an empty JSONObject, so
 * no state carries over between tests. Rows built as JSON go in through add, rename, friends,
 * summaries, receipt and draft, and every assertion reads back through the query methods the
 * screens use. The last test also rebuilds a second instance from snapshot text to prove that
 * state survives the round trip.
 */
package com.evvilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of the local chat model that the conversation screens rest on. */
public class ChatDataTest {
    /**
     * Builds a message row whose createdAt seconds digit is id % 10; for example id 12 gets second
     * 2 and id 10 gets second 0, so nearby ids keep increasing times.
     */
    static JSONObject row(long id, String peer, boolean out, String body) throws Exception {
        return new JSONObject().put("id", id).put("peer", peer).put("out", out).put("body", body)
                .put("createdAt", "2026-12-01T10:00:0" + (id % 10) + "Z");
    }

    @Test public void addKeepsIdOrderReplacesHeldIdsAndCountsOnlyNewIncomingUnread() throws Exception {
        ChatData data = new ChatData(new JSONObject());
        assertTrue(data.add(row(5, "ann", false, "five"), true, true));
        assertTrue(data.add(row(3, "ann", false, "three"), false, true));
        assertTrue(data.add(row(4, "ann", true, "four"), false, true));
        // A repeated id returns false and replaces the held row in place instead of adding a
        // second one.
        assertFalse(data.add(row(5, "ann", false, "five, edited"), true, true));
        // Order follows the ids, not the order of adding; the replaced row 5 keeps its slot after
        // 4 and takes the edited body.
        assertEquals("[three, four, five, edited]", bodies(data, "ann"));
        // Unread is 2: rows 3 and 5 are incoming and new, row 4 is outgoing, and the re-added row
        // 5 is not counted twice.
        assertEquals(2, data.unread());
        // Only the id 5 rows were added with the second flag true, so the cursor stands at 5.
        assertEquals(5, data.cursor());
        assertTrue(data.add(row(9, "bob", false, "nine"), false, false));
        assertEquals("cursor moves only for live rows", 5, data.cursor());
        // Reading ann clears her unread count, while lastIncoming still reports her highest
        // incoming id, 5.
        data.read("ann");
        assertEquals(0, data.unread());
        assertEquals(5, data.lastIncoming("ann"));
    }

    /**
     * Joins a peer's bodies in stored order, such as [a, b]; the length check skips the separator
     * before the first body.
     */
    static String bodies(ChatData data, String peer) {
        StringBuilder text = new StringBuilder("[");
        for (JSONObject row : data.messages(peer)) text.append(text.length() > 1 ? ", " : "").append(row.optString("body"));
        return text.append("]").toString();
    }

    @Test public void threadsAndFriendsFollowTitlesFiltersAndDirections() throws Exception {
        ChatData data = new ChatData(new JSONObject());
        data.add(row(1, "ann", false, "old"), false, false);
        data.add(row(2, "bob", true, "new"), false, false);
        data.rename("ann", "Zed");
        // bob's row has the higher id, so his thread comes first; searching matches the title Zed
        // or the username ann, regardless of case.
        assertEquals("bob", data.threads("").get(0).username());
        assertEquals("Zed", data.threads("zE").get(0).title());
        assertEquals(1, data.threads("ANN").size());
        // A blank title falls back to the username.
        data.rename("ann", "  ");
        assertEquals("ann", data.title("ann"));

        data.friends(new JSONArray().put(new JSONObject().put("username", "ann").put("status", "accepted").put("direction", "outgoing"))
                .put(new JSONObject().put("username", "cat").put("status", "pending").put("direction", "incoming"))
                .put(new JSONObject().put("username", "dan").put("status", "pending").put("direction", "outgoing")));
        // Without the flag only accepted friends are listed; with it the two pending entries are
        // listed too, and requests counts only the incoming pending one.
        assertEquals(1, data.friends("", false).size());
        assertEquals(2, data.friends("", true).size());
        assertEquals(1, data.requests());
        data.friends(new JSONArray());
        // After an empty list, an unknown name yields a placeholder Friend with status and
        // direction none rather than null.
        assertEquals(new ChatData.Friend("cat", "cat", "none", "none"), data.friend("cat"));

        data.summaries(new JSONArray().put(new JSONObject().put("username", "eve").put("unread", 4)
                .put("lastMessage", new JSONObject().put("id", 7).put("senderUsername", "me").put("recipientUsername", "eve")
                        .put("body", "sent by me").put("createdAt", "2026-12-01T10:00:00Z"))), "me");
        // The sender equals the own username passed in, so the summary's last message is stored as
        // outgoing, and the server's unread count of 4 is kept.
        assertTrue(data.messages("eve").get(0).getBoolean("out"));
        assertEquals(4, data.threads("eve").get(0).unread());
    }

    @Test public void receiptsGiveCaptionsAndSnapshotRoundTrips() throws Exception {
        ChatData data = new ChatData(new JSONObject());
        data.add(row(10, "ann", true, "mine"), true, false);
        data.add(row(12, "ann", true, "later"), true, false);
        data.draft("ann", "unsent");
        // The third argument sets how far the peer has read your messages: 10 marks message 10
        // Read, while 12 stays Sent.
        data.receipt("ann", 0, 10);
        assertEquals("Read", data.delivery("ann", 10));
        assertEquals("Sent", data.delivery("ann", 12));
        // The lower value 8 is ignored while the other point rises from 0 to 3, so each point only
        // ever moves forward and each moves on its own.
        data.receipt("ann", 3, 8);
        assertEquals("read points never move back", 10, data.readThrough("ann", true));
        assertEquals(3, data.readThrough("ann", false));

        // Rebuilding from snapshot text keeps the rows, the draft, the cursor and the read points.
        ChatData copy = new ChatData(new JSONObject(data.snapshot()));
        assertEquals("[mine, later]", bodies(copy, "ann"));
        assertEquals("unsent", copy.draft("ann"));
        assertEquals(12, copy.cursor());
        assertEquals("Read", copy.delivery("ann", 10));
    }
}
