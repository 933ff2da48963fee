/*
 * Tests DiscoveryData on its own, feeding it pages shaped like discovery responses and reading its
 * public fields people, cursor, limited and loaded. Pages are merged in order by username, and a
 * page that fails part-way leaves the cursor where it was.
 */
package com.evvilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Discover's paging: pages append by username, and a bad page leaves the cursor alone. */
public class DiscoveryDataTest {
    /**
     * Strings become objects holding only a username; a null cursor builds a last page with
     * neither nextCursor nor limited.
     */
    static JSONObject page(String cursor, Object... people) throws JSONException {
        JSONArray list = new JSONArray();
        for (Object person : people) list.put(person instanceof String ? new JSONObject().put("username", person) : person);
        JSONObject value = new JSONObject().put("people", list);
        return cursor == null ? value : value.put("nextCursor", cursor).put("limited", true);
    }

    @Test public void pagesAppendKeepFirstPositionsAndEndWithoutCursor() throws Exception {
        DiscoveryData data = new DiscoveryData();
        data.append(page("10", "ann", "bob"));
        assertEquals("10", data.cursor);
        assertTrue(data.limited && data.loaded);
        // ann arrives again with new fields: she keeps her first position but takes the new data,
        // and a page with no cursor sets cursor to empty and limited to false.
        data.append(page(null, new JSONObject().put("username", "ann").put("area", "moved"), "cat"));
        assertEquals("[ann, bob, cat]", new ArrayList<>(data.people.keySet()).toString());
        assertEquals("moved", data.people.get("ann").getString("area"));
        assertEquals("", data.cursor);
        assertFalse(data.limited);

        data.clear();
        data.append(page("5", "dan"));
        // The empty object has no username, so append throws; eve, added before it, stays, while
        // the cursor remains 5.
        try { data.append(page("99", "eve", new JSONObject())); throw new AssertionError(); }
        catch (JSONException expected) { }
        assertEquals("[dan, eve]", new ArrayList<>(data.people.keySet()).toString());
        assertEquals("a failed page keeps the old cursor", "5", data.cursor);
    }
}
