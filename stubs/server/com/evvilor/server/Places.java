/*
 * Part of the stand-in TALQ server (stubs/server): the small list of places that
 * profile/location/resolve matches, read from stubs/server/places.tsv, and the distances that
 * Discover sorts and filters by.
 */
package com.evvilor.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Places {
    record Place(String area, double latitude, double longitude, String zip) { }

    private final List<Place> places = new ArrayList<>();
    /** Each candidateToken handed out names one place. */
    private final Map<String, Place> candidates = new HashMap<>();

    Places() {
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/server/places.tsv"), StandardCharsets.UTF_8)) {
                String[] field = line.split("\t");
                if (field.length == 4) places.add(new Place(field[0], Double.parseDouble(field[1]), Double.parseDouble(field[2]), field[3]));
            }
        } catch (java.io.IOException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** Places whose ZIP equals the query or whose "City, ST" contains it, ignoring case. */
    JSONObject resolve(String query) throws JSONException {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (needle.length() < 2) throw new TalqServer.Refusal(400, "Enter your city and state, or ZIP code");
        JSONArray choices = new JSONArray();
        for (Place place : places) {
            if (!place.zip().equals(needle) && !place.area().toLowerCase(Locale.ROOT).contains(needle)) continue;
            String token = TalqServer.randomId();
            candidates.put(token, place);
            choices.put(new JSONObject().put("area", place.area()).put("candidateToken", token));
        }
        return new JSONObject().put("choices", choices);
    }

    Place candidate(String token) {
        Place place = candidates.get(token);
        if (place == null) throw new TalqServer.Refusal(400, "Choose your area again.");
        return place;
    }

    /** Great-circle distance in miles. */
    static double miles(Place a, Place b) {
        double lat1 = Math.toRadians(a.latitude()), lat2 = Math.toRadians(b.latitude());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.longitude() - a.longitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Only a range is shared, never the distance itself. */
    static String range(double miles) {
        int[] bounds = {5, 10, 25, 50, 100, 250};
        if (miles < bounds[0]) return "Under 5 miles";
        for (int i = 1; i < bounds.length; i++) if (miles < bounds[i]) return bounds[i - 1] + "–" + bounds[i] + " miles";
        return "Over 250 miles";
    }
}
