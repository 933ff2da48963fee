/*
 * Runs a Discover screen built in code, with two modes. The view mode lists nearby people, with
 * radius choices, paging and friend or block actions. The edit mode finds, confirms, saves or
 * removes an approximate area. Server calls go through DiscoveryApi, and each callback is posted
 * to the main-thread Handler; the location, search and lookup replies are dropped unless the
 * screen is open, visible and still on the generation number captured when the call began. show()
 * builds a fresh root and reads location settings, and that reply stores the settings, redraws and
 * starts the first search in view mode. render() rebuilds every view from fields each time, so
 * handlers change state and then redraw, and the Host gets navigation requests, friend changes and
 * 401 expiry.
 */
package com.evvilor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API callbacks in this class touch its fields only inside ui.post, so that state is changed from
 * the main thread.
 */
final class DiscoverScreen {

    /**
     * While this is null, person() draws a one-letter avatar instead of a photo view.
     */
    void photos(ProfilePhotos value) {
        photos = value;
    }

    /**
     * discover() is asked for by Back, and after a save whose request enabled discovery; chat()
     * runs when a friend's button is tapped; friendsChanged() runs after friend, block and unblock
     * replies; expired() runs on most 401 replies.
     */
    interface Host {
        void discover();

        void chat(String username);

        void friendsChanged();

        void expired();
    }

    private final Activity activity;
    private final DiscoveryApi api;
    private final Host host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Cached search results: people, paging cursor, radius and the loaded and limited flags. They
     * are cleared whenever settings, radius, blocks or a refresh make them stale.
     */
    private final DiscoveryData data = new DiscoveryData();
    /**
     * The colors are read once here, so this instance keeps the palette that was current when it
     * was built.
     */
    private final int CARD;
    private final int TEXT;
    private final int MUTED;
    private LinearLayout root;
    private ProfilePhotos photos;
    private ScrollView resultsScroll;
    private boolean visible;
    private boolean editing;
    private boolean loading;
    private boolean locating;
    private boolean saving;
    private boolean closed;
    /**
     * Bumped whenever earlier async replies must be ignored. Each call captures the value, and
     * current() compares it when the reply arrives.
     */
    private int generation;
    /**
     * The last body from profile/location, either from the GET or from a mutate reply. Keys read
     * are area, hasLocation, discoveryEnabled, nextChangeAt and attribution.
     */
    private JSONObject settings = new JSONObject();
    /**
     * Status text shown under the area field in the editor. An empty string hides it.
     */
    private String locationMessage = "";
    /**
     * Kept in a field because each render builds a new EditText. Without it, a redraw would wipe
     * what the user typed.
     */
    private String manualQuery = "";

    DiscoverScreen(Activity activity, DiscoveryApi api, Host host) {
        this.activity = activity;
        this.api = api;
        this.host = host;
        TalqTheme.Palette colors = TalqTheme.colors(activity);
        CARD = colors.surface();
        TEXT = colors.text();
        MUTED = colors.muted();
    }

    /**
     * Each call returns a new root that the caller must attach. The generation bump drops replies
     * meant for an older root.
     */
    View show(boolean edit) {
        visible = true;
        editing = edit;
        generation++;
        root = column();
        render();
        readLocation();
        return root;
    }

    /**
     * Data and settings are kept, so a later show() can draw cached people without searching
     * again. saving is left alone, because mutate() clears it before its own generation check.
     */
    void hide() {
        visible = false;
        generation++;
        loading = false;
        locating = false;
    }

    /**
     * Only a location lookup is cancelled here. A running search keeps its generation, and its
     * reply is still dropped while the screen is hidden.
     */
    void pause() {
        if (locating) {
            generation++;
            locating = false;
            locationMessage = "Search paused. Tap Find area to try again.";
        }
        if (visible && editing) render();
    }

    /**
     * closed makes every callback return early, including those that check nothing else.
     * removeCallbacksAndMessages drops posted replies that have not run yet.
     */
    void close() {
        closed = true;
        hide();
        data.clear();
        ui.removeCallbacksAndMessages(null);
    }

    /**
     * Skipped while saving, so the save reply, which loads the new settings itself, still matches
     * the generation and is applied.
     */
    void changed() {
        if (saving) return;
        generation++;
        loading = false;
        if (locating) {
            locating = false;
            locationMessage = "Search interrupted. Tap Find area again.";
        }
        data.clear();
        if (visible) readLocation();
    }

    /**
     * Each cached person is matched by username with a linear scan of the list. Anyone not found
     * is reset to "none"/"none", so a removed friendship clears the button. The objects live in
     * data.people, so later renders show the change even when no redraw happens here.
     */
    void friendships(JSONArray friendships) {
        if (closed) return;
        for (JSONObject person : data.people.values()) {
            String status = "none";
            String direction = "none";
            for (int i = 0; i < friendships.length(); i++) {
                JSONObject item = friendships.optJSONObject(i);
                if (item != null && item.optString("username").equals(person.optString("username"))) {
                    status = item.optString("status", "none");
                    direction = item.optString("direction", "none");
                    break;
                }
            }
            try {
                person.put("relationship", status).put("direction", direction);
            } catch (JSONException unreachable) {}
        }
        // No redraw while loading, because the search reply redraws with these values anyway.
        if (visible && !editing && !loading) render();
    }

    /**
     * An error replaces the whole screen with a message and a retry button. Retry reads the
     * generation again at click time. A search starts only in view mode, with discovery on, and
     * only when no results are loaded, so going back to a screen with cached people does not fetch
     * again.
     */
    private void readLocation() {
        int current = generation;
        api.get("profile/location", (body, status, error) -> ui.post(() -> {
            if (!current(current)) return;
            if (error != null) {
                root.removeAllViews();
                label(root, error, 15, MUTED);
                Button retry = button("Try again", false);
                root.addView(retry);
                retry.setOnClickListener(view -> readLocation());
                if (status == 401) host.expired();
                return;
            }
            settings = body;
            render();
            if (!editing && settings.optBoolean("discoveryEnabled") && !data.loaded) search(false);
        }));
    }

    /**
     * Example: show() sets the generation to 3 and a search captures 3. The user taps Edit, which
     * sets it to 4, so the reply carrying 3 is ignored.
     */
    private boolean current(int expected) {
        return !closed && visible && expected == generation;
    }

    private void render() {
        if (!visible || root == null) return;
        // The scroll offset is taken before the old views are removed. It is 0 when there are no
        // people, so a fresh list starts at the top.
        int savedScroll = data.people.isEmpty() || resultsScroll == null ? 0 : resultsScroll.getScrollY();
        // Cleared so editor mode and the "Discover is off" panel keep no reference to a detached
        // ScrollView.
        resultsScroll = null;
        root.removeAllViews();
        if (editing) {
            editor();
            return;
        }
        LinearLayout locationCard = column();
        locationCard.setPadding(dp(15), dp(16), dp(15), dp(16));
        locationCard.setBackground(shape(CARD, 18));
        LinearLayout locationRow = row();
        LinearLayout text = column();
        label(text, "Your approximate location", 12, MUTED);
        label(text, settings.optString("area", "").isEmpty() ? "Choose your area" : settings.optString("area"), 16, TEXT);
        // A width of 0 with weight 1 fills the row space left beside the button.
        locationRow.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button edit = button("Edit", false);
        locationRow.addView(edit);
        edit.setOnClickListener(view -> {
            editing = true;
            // The generation is bumped so an in-flight search reply is ignored. loading is reset
            // here because that reply will never clear it. A save in flight keeps its generation,
            // as in changed(), so its reply still applies the new settings and redraws.
            if (!saving) generation++;
            loading = false;
            render();
        });
        locationCard.addView(locationRow);
        label(locationCard, "Discovery radius", 13, MUTED);
        LinearLayout radii = row();
        // The chip that matches data.radius gets the primary style. A tap while loading is
        // ignored; otherwise the results are cleared and a search starts for the new radius.
        for (int radius : new int[] {25, 50, 100, 250}) {
            Button choice = button(radius + " mi", radius == data.radius);
            choice.setTextSize(12);
            choice.setPadding(0, 0, 0, 0);
            radii.addView(choice, new LinearLayout.LayoutParams(0, dp(52), 1));
            choice.setOnClickListener(view -> {
                if (loading) return;
                data.radius = radius;
                data.clear();
                render();
                search(false);
            });
        }
        locationCard.addView(radii);
        root.addView(locationCard);
        // A missing area or disabled discovery shows the off panel and returns before any list is
        // built. With an area, the button sends a PATCH to enable; without one, it opens the
        // editor.
        if (!settings.optBoolean("hasLocation") || !settings.optBoolean("discoveryEnabled")) {
            label(root, "Discover is off", 21, TEXT);
            label(root, "Choose an approximate area and turn on discovery to find nearby people. Only your area and a distance range are shared.", 15, MUTED);
            Button enable = button(settings.optBoolean("hasLocation") ? "Enable Discover" : "Choose your area", true);
            root.addView(enable);
            enable.setOnClickListener(view -> {
                if (settings.optBoolean("hasLocation")) mutate("PATCH", DiscoveryApi.object("discoveryEnabled", true), enable);
                else { editing = true; generation++; render(); }
            });
            return;
        }
        LinearLayout head = row();
        TextView heading = label(head, "People nearby", 19, TEXT);
        heading.setTypeface(null, Typeface.BOLD);
        Button refresh = button("Refresh", false);
        head.addView(refresh);
        refresh.setEnabled(!loading);
        // The list is cleared first so the old people vanish while loading, and loaded goes false.
        refresh.setOnClickListener(view -> { data.clear(); search(false); });
        root.addView(head);
        ScrollView scroll = new ScrollView(activity);
        resultsScroll = scroll;
        LinearLayout results = column();
        scroll.addView(results);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Posted so the restore runs after the new list has been laid out; scrolling earlier would
        // find no content height.
        scroll.post(() -> scroll.scrollTo(0, savedScroll));
        for (JSONObject person : data.people.values()) person(results, person);
        // Because appended pages keep the current people, the loading line appears below them.
        if (loading) label(results, "Finding people nearby…", 15, MUTED);
        else if (data.loaded && data.people.isEmpty()) label(results, "No people to show in this area yet. Try a wider radius or come back later.", 15, MUTED);
        // A non-empty cursor means another page exists. Load more passes it to search(true).
        if (!data.cursor.isEmpty()) {
            Button more = button("Load more", false);
            results.addView(more);
            more.setEnabled(!loading);
            more.setOnClickListener(view -> search(true));
        }
        if (data.limited) label(results, "Showing a selection of nearby people.", 12, MUTED);
    }

    /**
     * The guard stops overlapping searches and searches while hidden or editing. The first render
     * shows the loading state and disables Refresh. A 409 clears the results. Error labels are
     * added after render, so they sit at the bottom until the next redraw removes them. A
     * non-append reply replaces the list, and an append reply extends it.
     */
    private void search(boolean append) {
        if (loading || !visible || editing) return;
        loading = true;
        render();
        int current = generation;
        api.search(data.radius, append ? data.cursor : "", (body, status, error) -> ui.post(() -> {
            if (!current(current)) return;
            loading = false;
            if (error != null) {
                if (status == 401) { host.expired(); return; }
                if (status == 409) data.clear();
                render();
                label(root, error, 14, MUTED);
                return;
            }
            try {
                if (!append) data.clear();
                data.append(body);
                render();
            } catch (JSONException e) {
                render();
                label(root, "Could not read nearby results. Please refresh.", 14, MUTED);
            }
        }));
    }

    /**
     * Builds one result row: avatar or photo, name, username when it differs, area, distance
     * range, a relationship button, and a divider.
     */
    private void person(LinearLayout parent, JSONObject item) {
        String username = item.optString("username");
        String name = item.optString("displayName", username);
        String status = item.optString("relationship");
        String direction = item.optString("direction");
        LinearLayout row = row();
        row.setPadding(0, dp(14), 0, dp(14));
        TextView avatar = new TextView(activity);
        // The first code point is taken, so a surrogate pair is not split. For example, "émile"
        // gives "É" and an empty name gives "?".
        avatar.setText(name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
        avatar.setTextColor(TEXT);
        avatar.setTextSize(21);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(shape(CARD, 48));
        row.addView(photos == null ? avatar : photos.view(username, name, 44), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout details = column();
        details.setPadding(dp(10), 0, dp(7), 0);
        TextView title = label(details, name, 16, TEXT);
        title.setTypeface(null, Typeface.BOLD);
        if (!name.equals(username)) label(details, username, 12, MUTED);
        label(details, item.optString("area"), 13, TEXT);
        label(details, item.optString("distanceRange"), 12, MUTED);
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // accepted gives Friends. pending gives Respond when incoming and Pending otherwise.
        // declined gives Declined when outgoing. Anything else, including none and incoming
        // declined, gives Add friend.
        String label = status.equals("accepted") ? "Friends" : status.equals("pending") ? direction.equals("incoming") ? "Respond" : "Pending" : status.equals("declined") && direction.equals("outgoing") ? "Declined" : "Add friend";
        Button action = button(label, false);
        action.setTextSize(12);
        action.setPadding(dp(8), 0, dp(8), 0);
        row.addView(action, new LinearLayout.LayoutParams(dp(99), dp(50)));
        // Pending and Declined buttons are disabled. Among pending rows, only incoming ones reach
        // the accept/decline dialog.
        action.setEnabled(!label.equals("Pending") && !label.equals("Declined"));
        action.setOnClickListener(view -> {
            if (status.equals("accepted")) host.chat(username);
            else if (status.equals("pending")) {
                new AlertDialog.Builder(activity).setTitle(name).setMessage("Accept this friend request?")
                    .setPositiveButton("Accept", (dialog, which) -> friend(item, action, true))
                    .setNegativeButton("Decline", (dialog, which) -> friend(item, action, false)).show();
            } else friend(item, action, null);
        });
        // A long press on the row offers blocking this user, and returning true consumes the
        // event.
        row.setOnLongClickListener(view -> {
            new AlertDialog.Builder(activity).setTitle(name)
                .setItems(new String[] {"Block user"}, (dialog, which) -> block(username))
                .setNegativeButton("Cancel", null).show();
            return true;
        });
        parent.addView(row);
        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(53, 59, 65));
        parent.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    /**
     * A null accept sends a new friend request; true or false answers an incoming one. The button
     * stays disabled on success, because the redraw replaces it. Only closed is checked, so the
     * item is updated even when the screen has moved to another generation.
     */
    private void friend(JSONObject item, Button button, Boolean accept) {
        button.setEnabled(false);
        JSONObject request = DiscoveryApi.object("username", item.optString("username"));
        if (accept != null) try { request.put("accept", accept); } catch (JSONException unreachable) {}
        api.send(accept == null ? "friends/request" : "friends/respond", "POST", request, (body, status, error) -> ui.post(() -> {
            if (closed) return;
            if (error != null) {
                button.setEnabled(true);
                message(error);
                if (status == 401) host.expired();
                return;
            }
            try {
                item.put("relationship", body.getString("status")).put("direction", body.getString("direction"));
            } catch (JSONException unreachable) {}
            host.friendsChanged();
            if (visible && !editing) render();
        }));
    }

    /**
     * Builds edit mode. Inputs and actions are disabled while locating or saving, so a second
     * lookup or save cannot start from a redrawn view.
     */
    private void editor() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = column();
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        label(content, "Your location", 24, TEXT);
        label(content, "Find your area, confirm it, and meet people nearby.", 15, MUTED);

        if (settings.optBoolean("hasLocation")) {
            LinearLayout current = column();
            current.setPadding(dp(16), dp(12), dp(16), dp(12));
            current.setBackground(shape(CARD, 18));
            label(current, settings.optString("area"), 18, TEXT);
            Switch toggle = new Switch(activity);
            toggle.setText("Discoverable nearby");
            toggle.setTextColor(TEXT);
            toggle.setMinHeight(dp(56));
            // The checked state is set before the listener is attached, so setting it does not
            // send a PATCH.
            toggle.setChecked(settings.optBoolean("discoveryEnabled"));
            toggle.setEnabled(!saving && !locating);
            current.addView(toggle);
            label(current, "People nearby can see your approximate area when this is on.", 13, MUTED);
            content.addView(current);
            toggle.setOnCheckedChangeListener((view, checked) -> {
                if (saving) return;
                // The button is never attached to the screen. It exists only because mutate()
                // needs something to disable.
                mutate("PATCH", DiscoveryApi.object("discoveryEnabled", checked), button("", false));
            });
        }

        LinearLayout entry = column();
        entry.setPadding(dp(16), dp(14), dp(16), dp(16));
        entry.setBackground(shape(CARD, 18));
        content.addView(entry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView inputLabel = label(entry, "City, state or ZIP code", 16, TEXT);
        inputLabel.setTypeface(null, Typeface.BOLD);
        label(entry, "For example: Weaverville, NC or 28787. No street address needed.", 13, MUTED);
        EditText query = new EditText(activity);
        // A generated id lets setLabelFor link the heading to the field for accessibility
        // services.
        query.setId(View.generateViewId());
        inputLabel.setLabelFor(query.getId());
        query.setHint("Enter a city or ZIP code");
        query.setHintTextColor(MUTED);
        query.setTextColor(TEXT);
        query.setTextSize(17);
        query.setSingleLine();
        query.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setPadding(dp(14), dp(14), dp(14), dp(14));
        query.setMinHeight(dp(56));
        query.setBackground(TalqTheme.surface(activity, TalqTheme.colors(activity).background(), 14));
        query.setText(manualQuery);
        // Places the cursor after the restored text.
        query.setSelection(query.length());
        query.setEnabled(!locating && !saving);
        query.setFilters(new InputFilter[] {new InputFilter.LengthFilter(120)});
        entry.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // The text is stored on every change, so the redraw that lookup() triggers keeps it.
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                manualQuery = value.toString();
            }
            public void afterTextChanged(Editable value) {}
        });
        Button lookup = button(locating ? "Searching…" : saving ? "Saving…" : "Find area", true);
        LinearLayout.LayoutParams lookupLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lookupLayout.topMargin = dp(12);
        entry.addView(lookup, lookupLayout);
        lookup.setEnabled(!locating && !saving);
        // Shared by the button and the keyboard search action. At least 2 characters are needed
        // after trimming, so " a " becomes "a" and is rejected with a field error.
        Runnable searchLocation = () -> {
            if (locating || saving) return;
            String value = query.getText().toString().trim();
            if (value.length() < 2) {
                query.setError("Enter your city and state, or ZIP code");
                query.requestFocus();
                return;
            }
            manualQuery = value;
            InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(query.getWindowToken(), 0);
            lookup(DiscoveryApi.object("query", value));
        };
        lookup.setOnClickListener(view -> searchLocation.run());
        query.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchLocation.run();
                return true;
            }
            return false;
        });

        if (locating || saving) {
            ProgressBar progress = new ProgressBar(activity);
            entry.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
        }
        if (!locationMessage.isEmpty()) {
            TextView message = label(entry, locationMessage, 14, TEXT);
            // A polite live region lets screen readers announce lookup and save status as it
            // changes.
            message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        }

        label(content, "You choose the area to share. Only an approximate location is saved, and Discover stays off until you enable it.", 13, MUTED);
        // isNull is true for both a missing key and JSON null. A parse failure skips the notice,
        // and a time already past shows nothing. The time uses the device zone.
        if (!settings.isNull("nextChangeAt")) {
            try {
                Instant nextChange = Instant.parse(settings.optString("nextChangeAt"));
                if (nextChange.isAfter(Instant.now())) {
                    label(content, "You can choose a different area after " + nextChange.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, h:mm a")) + ". Your saved area can still be used.", 12, MUTED);
                }
            } catch (Exception ignored) {}
        }
        if (settings.optBoolean("hasLocation")) {
            Button remove = button("Remove my location", false);
            content.addView(remove);
            remove.setEnabled(!saving);
            // The removal is confirmed first, then a DELETE is sent with no body.
            remove.setOnClickListener(view -> new AlertDialog.Builder(activity)
                .setTitle("Remove location?")
                .setMessage("Your area will be deleted and Discover will turn off.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (dialog, which) -> mutate("DELETE", null, remove)).show());
        }
        // Uses the attribution text from the server when given, otherwise a fixed default.
        TextView credit = label(content, settings.optString("attribution", "Powered by Geoapify · © OpenStreetMap contributors"), 11, MUTED);
        credit.setOnClickListener(view -> LinkText.open(activity, "https://www.geoapify.com/"));
        credit.setContentDescription("Location provider credits. Open Geoapify.");
        Button back = button("Back to Discover", false);
        content.addView(back);
        back.setEnabled(!saving);
        back.setOnClickListener(view -> host.discover());
    }

    /**
     * Resolves free text into candidate areas. With none, a message is shown. With one, it goes
     * straight to confirm(). With several, a picker opens, and the picker checks current() again
     * because it can stay open after the screen state changes.
     */
    private void lookup(JSONObject request) {
        if (locating || saving) return;
        locating = true;
        locationMessage = "Finding your approximate area…";
        render();
        int current = generation;
        api.send("profile/location/resolve", "POST", request, (body, status, error) -> ui.post(() -> {
            if (!current(current)) return;
            locating = false;
            if (error != null) {
                locationMessage = error;
                render();
                if (status == 401) host.expired();
                return;
            }
            JSONArray choices = body.optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                locationMessage = "We couldn't find an area. Try entering your city and state.";
                render();
            } else {
                locationMessage = "";
                render();
                if (choices.length() == 1) confirm(choices.optJSONObject(0));
                else {
                    String[] labels = new String[choices.length()];
                    for (int i = 0; i < labels.length; i++) labels[i] = choices.optJSONObject(i).optString("area");
                    new AlertDialog.Builder(activity).setTitle("Choose your area")
                        .setItems(labels, (dialog, which) -> {
                            if (current(current)) confirm(choices.optJSONObject(which));
                        })
                        .setNegativeButton("Cancel", null).show();
                }
            }
        }));
    }

    /**
     * The buttons get null listeners and are rewired after show(), since AlertDialog.getButton
     * returns null before then. A stale click returns without dismissing, so only Cancel closes
     * the dialog.
     */
    private void confirm(JSONObject candidate) {
        if (candidate == null || !visible || saving) return;
        int current = generation;
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Your approximate area")
            .setMessage(candidate.optString("area") + "\n\nEnable Discover to let nearby TALQ users find you. Your exact location is never shown.")
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Save area only", null)
            .setPositiveButton("Enable Discover", null)
            .create();
        dialog.show();
        for (int result : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button confirm = dialog.getButton(result);
            confirm.setOnClickListener(view -> {
                if (!current(current) || saving) return;
                // The positive button saves the area and enables discovery. The neutral button
                // saves the area only.
                boolean enabled = result == AlertDialog.BUTTON_POSITIVE;
                dialog.dismiss();
                mutate("PUT", DiscoveryApi.object("candidateToken", candidate.optString("candidateToken"), "discoveryEnabled", enabled), button("", false));
            });
        }
    }

    /**
     * saving blocks a second save. locating is reset, so a save ends any lookup state. The button
     * passed in is disabled at once. On success, the reply becomes settings, cached results are
     * cleared, and the screen goes to Discover if the request enabled discovery. A DELETE sends no
     * body, so it only redraws.
     */
    private void mutate(String method, JSONObject body, Button button) {
        if (saving) return;
        locating = false;
        saving = true;
        button.setEnabled(false);
        locationMessage = "";
        render();
        int current = generation;
        api.send("profile/location", method, body, (result, status, error) -> ui.post(() -> {
            // Cleared before the generation check, so a stale reply still frees the editor's
            // controls.
            saving = false;
            if (!current(current)) return;
            if (error != null) {
                locationMessage = error;
                render();
                if (status == 401) host.expired();
                else if (status == 409 && settings.optBoolean("hasLocation") && method.equals("PUT")) {
                    new AlertDialog.Builder(activity).setTitle("Use your saved area?")
                        .setMessage(settings.optString("area") + "\n\nYou can enable Discover here while waiting to change areas.")
                        .setNegativeButton("Not now", null)
                        .setPositiveButton("Use saved area", (dialog, which) -> mutate("PATCH", DiscoveryApi.object("discoveryEnabled", true), button("", false))).show();
                }
                return;
            }
            settings = result;
            data.clear();
            locationMessage = method.equals("DELETE") ? "Location removed. Discover is off." : "Location updated";
            if (body != null && body.optBoolean("discoveryEnabled")) host.discover();
            else render();
        }));
    }

    /**
     * Loads the profile, then shows a name dialog limited to 48 characters. The Save button is
     * rewired after show(), so a failed PUT keeps the dialog open with the error on the field.
     * Only closed is checked here.
     */
    void publicProfile() {
        api.get("profile", (body, status, error) -> ui.post(() -> {
            if (closed) return;
            if (error != null) {
                message(error);
                if (status == 401) host.expired();
                return;
            }
            EditText display = new EditText(activity);
            display.setSingleLine();
            display.setText(body.optString("displayName"));
            display.setFilters(new InputFilter[] {new InputFilter.LengthFilter(48)});
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Public display name")
                .setMessage("Your username stays unique. This name appears in Discover.")
                .setView(display)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null)
                .create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                // Disabled during the request, so repeated taps cannot send duplicate PUTs. It is
                // enabled again when the reply arrives.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                api.send("profile", "PUT", DiscoveryApi.object("displayName", display.getText().toString()), (result, code, problem) -> ui.post(() -> {
                    if (closed) return;
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    if (problem != null) display.setError(problem);
                    else { dialog.dismiss(); message("Display name saved"); }
                }));
            });
        }));
    }

    /**
     * On success, cached results are cleared and the host is told. When visible, location settings
     * are read again, and that reply searches again if data.loaded is false.
     */
    void block(String username) {
        new AlertDialog.Builder(activity)
            .setTitle("Block " + username + "?")
            .setMessage("They will be hidden from Discover and cannot send new messages or friend requests. Existing history stays on your phone. Unblocking will require a new friend request.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Block", (dialog, which) -> api.send("blocks", "POST", DiscoveryApi.object("username", username), (body, status, error) -> ui.post(() -> {
                if (closed) return;
                if (error != null) { message(error); return; }
                data.clear();
                host.friendsChanged();
                if (visible) readLocation();
                message("User blocked");
            }))).show();
    }

    /**
     * Lists blocked usernames. A tap asks for confirmation, then sends a DELETE. A successful
     * unblock clears cached results but does not redraw this screen.
     */
    void blockedPeople() {
        api.get("blocks", (body, status, error) -> ui.post(() -> {
            if (closed) return;
            if (error != null) { message(error); return; }
            JSONArray blocked = body.optJSONArray("blocked");
            if (blocked == null || blocked.length() == 0) { message("You have no blocked users"); return; }
            String[] users = new String[blocked.length()];
            for (int i = 0; i < users.length; i++) users[i] = blocked.optString(i);
            new AlertDialog.Builder(activity)
                .setTitle("Blocked users · tap to unblock")
                .setItems(users, (dialog, which) -> new AlertDialog.Builder(activity)
                    .setTitle("Unblock " + users[which] + "?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Unblock", (confirm, ignored) -> api.send("blocks", "DELETE", DiscoveryApi.object("username", users[which]), (result, code, problem) -> ui.post(() -> {
                        if (closed) return;
                        message(problem == null ? "User unblocked" : problem);
                        if (problem == null) { data.clear(); host.friendsChanged(); }
                    }))).show())
                .setNegativeButton("Close", null).show();
        }));
    }

    private void message(String message) { if (!closed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
    /**
     * Converts dp to pixels. For example, 16 at density 2.75 gives 44.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { LinearLayout layout = new LinearLayout(activity); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    /**
     * Adds the label to parent with 5dp vertical padding and returns it so callers can style it
     * further.
     */
    private TextView label(LinearLayout parent, String text, int size, int color) {
        TextView view = new TextView(activity); view.setText(text); view.setTextColor(color); view.setTextSize(size); view.setPadding(0, dp(5), 0, dp(5)); parent.addView(view); return view;
    }
    /**
     * The margins are set here, but callers that pass their own LayoutParams to addView replace
     * them.
     */
    private Button button(String text, boolean primary) {
        Button button = AppControls.button(activity, text, primary);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.setMargins(dp(2), dp(5), dp(2), dp(5)); button.setLayoutParams(layout);
        return button;
    }
    /**
     * The radius is given in dp and converted, so corners keep their look on every screen density.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }
}
