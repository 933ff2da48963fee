/*
 * Runs the signed-in chat screen. It loads an encrypted history snapshot on a background executor,
 * then rebuilds the whole view tree for each destination: the four home tabs, the Location page,
 * or one open conversation. While the activity is in the foreground, one OkHttp WebSocket carries
 * sends and live events. REST calls through TalqApi fetch friends, conversation summaries, history
 * and read receipts, and each reply is posted back to the main thread through the ui Handler
 * before it touches ChatData or views. Changes to ChatData here are followed by save(), which
 * debounces a snapshot write onto the single disk thread. Most callbacks check destroyed and
 * signingOut first, so late replies after teardown or logout are dropped.
 */
package com.evvilor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatActivity extends Activity {
    /**
     * Dark defaults only; onCreate replaces all six from the theme palette before any view is
     * built, so the view helpers always read themed colours. That is why they are not final.
     */
    private int BG = 0xFF101214, CARD = 0xFF20252B, TEXT = 0xFFF5F6F7;
    private int MUTED = 0xFFADB5BE, ACCENT = 0xFFD7DDE3, ON_ACCENT = 0xFF101214;

    /**
     * Network, socket and disk callbacks post through this main-thread Handler, so views and the
     * plain fields below are touched from one thread; onDestroy clears every callback queued on
     * it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so snapshot writes, the initial history read and logout's session removal
     * run strictly in submission order.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    private final TalqApi api = new TalqApi();
    private final Endpoint endpoint = new Endpoint(Endpoint.DEFAULT);

    /**
     * pendingId, pendingPeer and pendingBody describe the single socket send in flight; a non-null
     * pendingId blocks further sends until a "sent" or "error" event or restorePending() clears
     * it. cacheKey is filled in on the disk thread before data is published.
     */
    private String username, token, cacheKey, activePeer, pendingId, pendingPeer, pendingBody;
    private ChatData data;
    private SecureStore store;
    private WebSocket socket;
    private LinearLayout root, messageList, friendStrip;
    private LinearLayout renderedContainer;
    /**
     * ready holds from the socket's "ready" event until close, failure or disconnect(); foreground
     * follows onStart/onStop; destroyed and signingOut turn late async callbacks into no-ops;
     * imageBusy keeps the attach button disabled while a pick or upload runs.
     */
    private boolean requestsMode, signingOut, ready, foreground, destroyed, imageBusy;
    private ScrollView messageScroll;
    private ListView list;
    private EditText search, compose;
    private Button older, send, attach, contactsTab, photoButton;
    private String pickedPeer;
    private TextView status, chatSubtitle;
    private TalqUi.Indicator connection;
    private ChatImages images;
    private ChatLinkPreviews linkPreviews;
    /**
     * Per-conversation view caches used by renderMessages to reuse bubbles and day headers between
     * renders; both are only valid for the messageList they were built in.
     */
    private final Map<Long, MessageRow> messageRows = new HashMap<Long, MessageRow>();
    private final Map<String, TextView> dayLabels = new HashMap<String, TextView>();
    private View pendingView, emptyView, typingBubble;
    private String renderedPending;
    private TalqEmojiPicker emojiPicker;
    private ProfilePhotos photos;
    private TypingStatus typing;
    private DiscoverScreen discover;
    /**
     * Written on the disk thread once a snapshot is stored and read on the main thread when the
     * socket URL is built, hence volatile; a reconnect therefore starts from the cursor that is
     * actually persisted.
     */
    private volatile long savedCursor;
    /**
     * loaded marks peers whose newest history page was requested this session; loading marks peers
     * with a history request in flight, so a second request for the same peer is dropped.
     */
    private final Set<String> loaded = new HashSet<String>(), loading = new HashSet<String>();
    /**
     * Whether an older history page may exist for a peer; an absent entry counts as true.
     */
    private final Map<String, Boolean> more = new HashMap<String, Boolean>();
    /**
     * Peers with a receipts GET in flight; Set.add returning false is used as the duplicate check.
     */
    private final Set<String> receiptLoading = new HashSet<String>();
    /**
     * Peers with a receipts POST in flight, guarded the same way.
     */
    private final Set<String> receiptPosting = new HashSet<String>();
    private String tab = "Chats";
    private Rows adapter;
    /**
     * Exponent for the reconnect back-off in ended(); reset to zero by each "ready" event.
     */
    private int reconnectAttempts;

    /**
     * Called before a new view tree is built. Cached bubbles still belong to the old messageList,
     * and adding a view that already has a parent to another parent throws, so the caches must not
     * survive a rebuild.
     */
    private void clearMessageViews() {
        messageRows.clear();
        dayLabels.clear();
        renderedContainer = null;
        pendingView = emptyView = null;
        renderedPending = null;
    }

    /**
     * signature is a JSON array of body, direction and image MIME type; a changed signature forces
     * the bubble to be rebuilt, otherwise only its caption is updated.
     */
    private static final class MessageRow {
        final LinearLayout view; final TextView caption; final String signature;
        MessageRow(LinearLayout view, TextView caption, String signature) {
            this.view = view; this.caption = caption; this.signature = signature;
        }
    }

    @Override public void onCreate(Bundle state) {
        // The theme is applied before super.onCreate so the window is created with it.
        TalqTheme.apply(this);
        super.onCreate(state);
        TalqTheme.Palette colors = TalqTheme.colors(this);
        BG = colors.background(); CARD = colors.surface(); TEXT = colors.text();
        MUTED = colors.muted(); ACCENT = colors.outgoing();
        ON_ACCENT = colors.onOutgoing();
        username = SessionState.username;
        token = SessionState.token;
        // Without an in-memory session the activity hands off to sign-in and returns before
        // creating any helper; the lifecycle methods null-check those helpers for this case.
        if (username == null || token == null) { returnToSignIn(); return; }

        emojiPicker = new TalqEmojiPicker(this);
        typing = new TypingStatus(new TypingStatus.Host() {
            // Returns false, meaning nothing went out, unless the socket is open, ready, in the
            // foreground and not signing out; otherwise returns the result of WebSocket.send,
            // which OkHttp reports as false when the socket is closing or its outgoing queue is
            // full.
            public boolean send(String peer, boolean active) {
                if (socket == null || !ready || !foreground || signingOut) return false;
                try { return socket.send(new JSONObject().put("type", "typing").put("recipient", peer)
                        .put("active", active).toString()); } catch (JSONException e) { return false; }
            }
            public void visible(boolean shown) {
                if (typingBubble != null) typingBubble.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        });
        discover = new DiscoverScreen(this, new DiscoveryApi(api, endpoint, token), new DiscoverScreen.Host() {
            public void expired() { endSession(); }
            public void friendsChanged() { syncFriends(); }
            public void chat(String peer) { openChat(peer); }
            public void discover() { showHome("Discover"); }
        });
        store = new SecureStore(this);
        images = new ChatImages(this, api, endpoint, token);
        linkPreviews = new ChatLinkPreviews(this, api, endpoint, token);
        photos = new ProfilePhotos(this, api, endpoint, token, username,
                new ProfilePhotos.Host() {
            public void expired() { endSession(); }
            public void stateChanged() {
                if (photoButton != null) photoButton.setEnabled(photos != null && !photos.busy());
            }
            public void message(String text) { notice(text); }
        });
        discover.photos(photos);
        // base() creates root and status, which the next line already writes to.
        base();
        status.setText("Opening conversations\u2026");
        // API 33+ routes back gestures through this callback; onBackPressed covers older releases.
        // Both land in goBack().
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        disk.execute(() -> {
            try {
                // Cache key is "history." plus the hex SHA-256 of endpoint address and username
                // joined by a newline, so each account on each server gets its own store entry.
                // Each of the 32 digest bytes becomes two lowercase hex digits; b & 0xff maps a
                // byte of -1 to 255, which prints as "ff".
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                        ((endpoint.address() + "\n" + this.username).getBytes(StandardCharsets.UTF_8)));
                StringBuilder key = new StringBuilder("history.");
                for (byte b : digest) key.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                cacheKey = key.toString();
                String cached = store.read(cacheKey);
                // A missing entry yields an empty ChatData; unreadable JSON throws and lands in
                // the catch below.
                ChatData loaded = new ChatData(cached == null ? new JSONObject() : new JSONObject(cached));
                ui.post(() -> {
                    if (destroyed) return;
                    // data is only published on the main thread. savedCursor is seeded from the
                    // loaded snapshot so the first socket starts from it.
                    data = loaded; savedCursor = data.cursor();
                    // Order matters: showHome builds the UI that needs data, openPush may then
                    // navigate to a pushed chat, and connect() only runs here if onStart already
                    // happened; otherwise onStart connects.
                    showHome("Chats"); openPush(getIntent()); if (foreground) connect(); syncAll();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (!destroyed) {
                        // status was created by base() but never attached, so it is added here
                        // together with the button.
                        status.setText("Could not open encrypted chat history. Please sign in again.");
                        root.addView(status);
                        Button done = button("Return to sign in", false); root.addView(done);
                        done.setOnClickListener(v -> logout());
                    }
                });
            }
        });
    }

    @Override protected void onStart() {
        super.onStart();
        // foreground must be set first, because connect() and scheduleRead() do nothing in the
        // background.
        foreground = true;
        PushManager.started(this, activePeer);
        if (photos != null) photos.resume(); if (images != null) images.resume();
        if (linkPreviews != null) linkPreviews.resume();
        // While the history snapshot is still loading, data is null and the load callback connects
        // instead.
        if (data != null) { connect(); syncAll(); }
        // Removing before posting keeps a single refresh loop even if onStart runs repeatedly.
        ui.removeCallbacks(refreshTick);
        ui.postDelayed(refreshTick, 20_000);
    }

    @Override protected void onStop() {
        if (emojiPicker != null) emojiPicker.dismiss();
        if (typing != null) typing.connected(false);
        // saveDraft captures the compose text and saveNow writes at once instead of waiting for
        // the 80 ms debounce, since the process may be killed while stopped.
        saveDraft(); saveNow(); foreground = false;
        PushManager.stopped(this);
        if (photos != null) photos.pause();
        if (discover != null) discover.pause();
        if (images != null) images.pause(); if (linkPreviews != null) linkPreviews.pause();
        // Stopping the retry and refresh timers before disconnect() keeps anything from
        // reconnecting in the background.
        ui.removeCallbacks(retry); ui.removeCallbacks(refreshTick); disconnect();
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (emojiPicker != null) emojiPicker.close(); if (typing != null) typing.close();
        // destroyed is set early so callbacks already queued on ui or still running on OkHttp
        // threads bail out.
        destroyed = true; if (photos != null) photos.close(); if (discover != null) discover.close();
        if (images != null) images.close(); if (linkPreviews != null) linkPreviews.close();
        // removeCallbacksAndMessages(null) drops every pending post, including the debounced
        // flush; shutdown() lets queued disk tasks finish but rejects new ones, which saveNow
        // checks; cancelAll() aborts in-flight calls on the shared OkHttp client.
        ui.removeCallbacksAndMessages(null); disconnect(); disk.shutdown(); api.client.dispatcher().cancelAll();
        super.onDestroy();
    }

    @Override public void onBackPressed() { goBack(); }

    private void goBack() {
        // From a conversation or any non-Chats tab, back returns to the Chats list; from the Chats
        // list the task goes to the background instead of finishing, so state survives.
        if (activePeer != null || !tab.equals("Chats")) showHome("Chats");
        else moveTaskToBack(true);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == PushManager.REQUEST) PushManager.permissionResult(this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // An intent that arrives before history loads is kept by setIntent and handled in the load
        // callback.
        if (data != null) openPush(intent);
    }

    private void openPush(Intent intent) {
        String announcement = intent.getStringExtra("pushAnnouncement");
        // The announcement id must be exactly 43 characters of letters, digits, underscore or
        // hyphen; anything else falls through to the peer handling.
        if ("announcement".equals(intent.getStringExtra("pushKind"))
                && announcement != null && announcement.matches("[A-Za-z0-9_-]{43}")) {
            // Extras are removed once handled, so handling the same intent again does not reopen
            // the target.
            intent.removeExtra("pushAnnouncement");
            intent.removeExtra("pushKind");
            PushManager.openAnnouncement(this, announcement);
            return;
        }
        String peer = intent.getStringExtra("pushPeer");
        String kind = intent.getStringExtra("pushKind");
        // Same username rule as findPerson: 3 to 32 lowercase letters, digits or underscores.
        if (peer == null || !peer.matches("[a-z0-9_]{3,32}")) return;
        intent.removeExtra("pushPeer");
        intent.removeExtra("pushKind");
        // A "friend" push opens the Requests segment of Contacts; any other kind opens the peer's
        // conversation.
        if ("friend".equals(kind)) { requestsMode = true; showHome("Contacts"); }
        else openChat(peer);
    }

    /**
     * Replaces the content view with a fresh root and a fresh status TextView, discarding the
     * previous tree, so every caller rebuilds the whole screen after it.
     */
    private void base() {
        root = column(); root.setBackgroundColor(BG); root.setPadding(dp(18), dp(18), dp(18), dp(10));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom;
            // On API 30+ the system bar and keyboard insets are combined, so the bottom padding
            // lifts the composer above the keyboard; older releases use the system window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                top = bars.top; bottom = bars.bottom;
            } else { top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom(); }
            view.setPadding(dp(18), dp(12) + top, dp(18), dp(8) + bottom);
            return insets;
        });
        setContentView(root);
        root.requestApplyInsets();
        // The status text starts from the current ready flag, since it is recreated on every
        // rebuild.
        status = text(ready ? "Connected" : "Connecting\u2026", 12, MUTED);
    }

    private void showHome(String destination) {
        if (emojiPicker != null) emojiPicker.dismiss();
        // saveDraft must run while activePeer still names the old chat, because it stores the
        // draft under that peer; typing.open(null, false) ends typing reports for it.
        saveDraft(); if (typing != null) typing.open(null, false);
        typingBubble = null;
        if (discover != null) discover.hide();
        clearMessageViews();
        activePeer = null; PushManager.opened(this, null); tab = destination;
        // Widget fields are nulled so refresh() and async callbacks do not update views of the
        // discarded tree.
        photoButton = null; compose = null; send = attach = null; messageList = null;
        messageScroll = null; older = null; friendStrip = null; chatSubtitle = null; search = null; list = null;
        base();
        LinearLayout header = row(); TextView title = text(destination.equals("You") ? "Your profile" : destination, 29, TEXT);
        title.setTypeface(null, Typeface.BOLD); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Only Chats and Contacts get a header action: "Add friend" on Contacts, "New chat" on
        // Chats.
        if (!destination.equals("You") && !destination.equals("Discover") && !destination.equals("Location")) {
            Button action = button(destination.equals("Contacts") ? "Add friend" : "New chat", true);
            header.addView(action); action.setOnClickListener(v -> {
                if (destination.equals("Contacts")) findPerson(); else chooseFriend();
            });
        }
        root.addView(header); space(root, 4); root.addView(connectionStatus()); space(root, 14);

        if (destination.equals("Discover")) {
            root.addView(discover.show(false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else if (destination.equals("Location")) {
            root.addView(discover.show(true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else if (destination.equals("You")) {
            LinearLayout profile = column(); profile.setPadding(dp(18), dp(24), dp(18), dp(24));
            profile.setBackground(shape(CARD, 18)); profile.addView(avatar(username, 70));
            photoButton = button("Profile photo", false);
            photoButton.setEnabled(photos != null && !photos.busy());
            profile.addView(photoButton); photoButton.setOnClickListener(v -> { if (photos != null) photos.manage(); });
            space(profile, 15);
            TextView handle = text(username, 24, TEXT); handle.setTypeface(null, Typeface.BOLD);
            profile.addView(handle); space(profile, 8); profile.addView(text("Your unique TALQ username - TALQ 0.10.5", 14, MUTED));
            space(profile, 24); profile.addView(text("Friends connect after a request is accepted. Nicknames, drafts and unread counts are saved privately on this phone.", 14, MUTED));
            space(profile, 16); Button privacy = button("Location & privacy", false);
            Button publicProfile = button("Public display name", false); Button blocked = button("Blocked users", false);
            profile.addView(privacy); profile.addView(publicProfile); profile.addView(blocked);
            Button appearance = button("Appearance & motion", false);
            profile.addView(appearance); appearance.setOnClickListener(v -> TalqTheme.settings(this));
            Button notifications = button("Notifications", false);
            TalqUi.decorate(notifications, TalqUi.Symbol.BELL);
            LinearLayout notificationRow = row();
            TalqUi.Indicator bell = TalqUi.indicator(this, TalqUi.State.BELL);
            bell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            notificationRow.addView(bell, new LinearLayout.LayoutParams(dp(32), dp(32)));
            notificationRow.addView(notifications, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            profile.addView(notificationRow);
            notifications.setOnClickListener(v -> PushManager.settings(this));
            privacy.setOnClickListener(v -> showHome("Location"));
            publicProfile.setOnClickListener(v -> discover.publicProfile()); blocked.setOnClickListener(v -> discover.blockedPeople());
            space(profile, 12); Button logout = button("Log out", false); profile.addView(logout);
            logout.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Log out?")
                    .setMessage("You will need to sign in again on this phone.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Log out", (d, w) -> logout()).show());
            ScrollView scroll = new ScrollView(this); scroll.addView(profile);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            if (destination.equals("Contacts")) {
                LinearLayout segment = row();
                // requestsMode selects which segment is highlighted and which list Rows returns;
                // each segment button rebuilds the screen.
                Button friends = button("Friends", !requestsMode), pending = button("Requests" + (data.requests() > 0 ? " (" + data.requests() + ")" : ""), requestsMode);
                segment.addView(friends, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); segment.addView(pending, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                friends.setOnClickListener(v -> { requestsMode = false; showHome("Contacts"); });
                pending.setOnClickListener(v -> { requestsMode = true; showHome("Contacts"); });
                root.addView(segment); space(root, 10);
            }
            search = field(destination.equals("Chats") ? "Search conversations" : "Search names", false);
            root.addView(search); space(root, 10); list = new ListView(this); list.setDivider(null); list.setSelector(android.R.color.transparent);
            adapter = new Rows(); list.setAdapter(adapter); root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            TextView empty = text(destination.equals("Chats") ? "No conversations yet. Add a friend to start talking." : (requestsMode ? "No friend requests right now." : "Your accepted friends will appear here."), 16, MUTED);
            empty.setPadding(dp(15), dp(28), dp(15), dp(28)); empty.setGravity(Gravity.CENTER);
            root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); list.setEmptyView(empty);
            // Rows re-queries data on every call, so notifying on each keystroke is all the
            // filtering needs.
            search.addTextChangedListener(watcher(() -> adapter.notifyDataSetChanged()));
            list.setOnItemClickListener((parent, view, position, id) -> {
                Object selected = adapter.item(position);
                if (selected instanceof ChatData.ThreadRow) openChat(((ChatData.ThreadRow) selected).username());
                else if (selected instanceof ChatData.Friend) {
                    ChatData.Friend friend = (ChatData.Friend) selected;
                    if (friend.status().equals("accepted")) openChat(friend.username()); else requestDialog(friend);
                }
            });
            list.setOnItemLongClickListener((parent, view, position, id) -> {
                Object selected = adapter.item(position);
                // Any item that is not a ThreadRow is cast to Friend, matching the two types Rows
                // produces.
                String peer = selected instanceof ChatData.ThreadRow ? ((ChatData.ThreadRow) selected).username() : ((ChatData.Friend) selected).username();
                rename(peer); return true;
            });
        }
        // Contacts asks the server for the friend list each time it is shown.
        bottomNavigation(); if (destination.equals("Contacts")) syncFriends();
    }

    private void bottomNavigation() {
        space(root, 6); LinearLayout bar = row();
        String[] labels = {"Chats", "Discover", "Contacts", "You"};
        for (String label : labels) {
            // Only the Chats item shows a count, e.g. "Chats (3)" for three unread; the Location
            // page highlights "You" because it is reached from the profile.
            Button item = button(label + (label.equals("Chats") && data.unread() > 0 ? " (" + data.unread() + ")" : ""),
                    tab.equals(label) || (tab.equals("Location") && label.equals("You")));
            TalqUi.Symbol mark = label.equals("Chats") ? TalqUi.Symbol.CHAT : label.equals("Discover") ? TalqUi.Symbol.DISCOVER :
                    label.equals("Contacts") ? TalqUi.Symbol.CONTACTS : TalqUi.Symbol.PROFILE;
            // The icon takes the button's current text colour, so selected and unselected items
            // keep matching icon colours.
            TalqUi.Icon icon = TalqUi.icon(this, mark); icon.color = item.getCurrentTextColor();
            icon.setBounds(0, 0, dp(21), dp(21));
            item.setCompoundDrawables(null, icon, null, null); item.setCompoundDrawablePadding(dp(3));
            item.setTextSize(11f); item.setSingleLine(true); item.setEllipsize(TextUtils.TruncateAt.END);
            item.setPadding(dp(8), dp(8), dp(8), dp(8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(66), 1); params.setMargins(dp(3), dp(5), dp(3), dp(3));
            bar.addView(item, params);
            // Kept so refresh() can update the pending-request count in this label without
            // rebuilding.
            if (label.equals("Contacts")) contactsTab = item;
            item.setOnClickListener(v -> showHome(label));
        }
        root.addView(bar);
    }

    private void chooseFriend() {
        // Uses the same list the Friends segment shows with an empty search; when it is empty, the
        // user goes straight to the username lookup.
        List<ChatData.Friend> friends = data.friends("", false);
        if (friends.isEmpty()) { findPerson(); return; }
        String[] titles = new String[friends.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = friends.get(i).title();
        new AlertDialog.Builder(this).setTitle("New conversation").setItems(titles, (d, w) -> openChat(friends.get(w).username()))
                .setNegativeButton("Find username", (d, w) -> findPerson()).show();
    }

    private void findPerson() {
        EditText usernameField = field("TALQ username", false);
        LinearLayout box = column(); box.setPadding(dp(20), dp(8), dp(20), 0); box.addView(usernameField);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Find someone on TALQ")
                .setView(box).setNegativeButton("Cancel", null).setPositiveButton("Find", null).create();
        dialog.show();
        // The positive button's listener is replaced after show() so a failed check can keep the
        // dialog open; a listener set through the builder always dismisses.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // normalize turns " @Alice_1 " into "alice_1" before the pattern check.
            String username = normalize(usernameField.getText().toString());
            if (!username.matches("[a-z0-9_]{3,32}")) { usernameField.setError("Enter their unique username"); return; }
            // Disabled while the lookup runs so repeated taps cannot send duplicate requests; the
            // reply re-enables it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            api.get(endpoint, "people", Collections.singletonMap("username", username), token, (json, code, error) -> ui.post(() -> {
                if (destroyed) return; dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                // 404 gets a specific message; other failures show the error text from the API.
                if (error != null) { usernameField.setError(code == 404 ? "Username not found" : error); return; }
                try {
                    JSONObject person = json.getJSONObject("person"); String found = person.getString("username");
                    // Missing relationship fields default to "none" before the relation is stored.
                    data.relation(found, person.optString("relationship", "none"), person.optString("direction", "none"));
                    save(); dialog.dismiss(); openChat(found);
                } catch (JSONException e) { notice("Could not read this contact. Please try again."); }
            }));
        });
    }

    private void requestDialog(ChatData.Friend friend) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(friend.title());
        // Incoming requests get Accept/Decline; any other direction only offers to view the chat.
        if (friend.direction().equals("incoming")) builder.setMessage("Wants to add you as a friend.")
                .setPositiveButton("Accept", (d, w) -> respond(friend.username(), true))
                .setNegativeButton("Decline", (d, w) -> respond(friend.username(), false));
        else builder.setMessage("Your friend request is waiting for acceptance.")
                .setPositiveButton("View chat", (d, w) -> openChat(friend.username())).setNegativeButton("Close", null);
        builder.show();
    }

    private void rename(String username) {
        EditText nickname = field("Nickname on this phone", false); nickname.setText(data.title(username));
        LinearLayout box = column(); box.setPadding(dp(20), dp(8), dp(20), 0); box.addView(nickname);
        new AlertDialog.Builder(this).setTitle("Contact nickname").setMessage("This does not change their unique username.")
                .setView(box).setNegativeButton("Cancel", null).setNeutralButton("Use username", (d, w) -> {
                    // Passing an empty nickname to data.rename is what the "Use username" button
                    // does; an open conversation is rebuilt through openChat so its header shows
                    // the new title, and otherwise only the list refreshes.
                    try { data.rename(username, ""); save(); if (activePeer != null) openChat(username); else refresh(); }
                    catch (JSONException ignored) { }
                }).setPositiveButton("Save", (d, w) -> {
                    try { data.rename(username, nickname.getText().toString()); save(); if (activePeer != null) openChat(username); else refresh(); }
                    catch (JSONException ignored) { }
                }).show();
    }

    private void openChat(String username) {
        if (emojiPicker != null) emojiPicker.dismiss();
        // Same teardown as showHome: the previous chat's draft is saved while activePeer still
        // names it.
        saveDraft(); if (typing != null) typing.open(null, false);
        typingBubble = null;
        if (discover != null) discover.hide();
        clearMessageViews();
        // tab becomes "Chats" so back from a conversation always lands on the Chats list.
        activePeer = username; PushManager.opened(this, username); search = null; list = null; tab = "Chats"; base();
        LinearLayout header = row();
        ImageButton back = new ImageButton(this);
        back.setImageDrawable(TalqUi.icon(this, TalqUi.Symbol.BACK));
        back.setImageTintList(ColorStateList.valueOf(TEXT));
        back.setContentDescription("Back to conversations");
        back.setBackgroundColor(Color.TRANSPARENT); header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(48)));
        back.setOnClickListener(v -> showHome("Chats"));
        header.addView(avatar(username, 42));
        LinearLayout heading = column(); heading.setPadding(dp(12), 0, 0, 0);
        TextView peerTitle = text(data.title(username), 20, TEXT); peerTitle.setTypeface(null, Typeface.BOLD); heading.addView(peerTitle);
        chatSubtitle = text(data.title(username).equals(username) ? "TALQ friend" : username, 12, MUTED); heading.addView(chatSubtitle);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button overflow = TalqUi.iconButton(this, TalqUi.Symbol.MORE, "Contact options"); overflow.setContentDescription("Contact options"); header.addView(overflow, new LinearLayout.LayoutParams(dp(44), dp(48)));
        overflow.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(data.title(username))
                .setItems(new String[]{"Nickname on this phone", "Notifications", "Block user"}, (d, which) -> {
                    if (which == 0) rename(username); else if (which == 1) PushManager.conversation(this, api, endpoint, token, username);
                    else discover.block(username);
                }).setNegativeButton("Cancel", null).show());
        root.addView(header); root.addView(connectionStatus()); space(root, 8);
        friendStrip = column(); root.addView(friendStrip);
        older = button("Load earlier messages", false); root.addView(older);
        older.setOnClickListener(v -> {
            List<JSONObject> rows = data.messages(username);
            // Asks for messages older than the oldest cached id; with nothing cached,
            // Long.MAX_VALUE requests the newest page.
            loadHistory(username, rows.isEmpty() ? Long.MAX_VALUE : rows.get(0).optLong("id"));
        });
        messageScroll = new ScrollView(this); messageScroll.setFillViewport(true); messageList = column();
        messageList.setPadding(0, dp(8), 0, dp(12)); messageScroll.addView(messageList);
        root.addView(messageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout thinking = row(); thinking.setPadding(dp(12), dp(4), dp(12), dp(4));
        thinking.setBackground(shape(CARD, 18));
        TalqUi.Indicator dots = TalqUi.indicator(this, TalqUi.State.TYPING);
        thinking.addView(dots, new LinearLayout.LayoutParams(dp(42), dp(24)));
        thinking.addView(text("Typing\u2026", 12, MUTED));
        thinking.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        thinking.setContentDescription(data.title(username) + " is typing");
        thinking.setVisibility(View.GONE);
        typingBubble = thinking;
        LinearLayout.LayoutParams thinkingSpace =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        thinkingSpace.bottomMargin = dp(8);
        root.addView(thinking, thinkingSpace);

        LinearLayout composer = row();
        attach = TalqUi.iconButton(this, TalqUi.Symbol.ATTACH, "Attach an image from gallery");
        attach.setContentDescription("Attach an image from gallery");
        LinearLayout.LayoutParams attachSpace =
                new LinearLayout.LayoutParams(dp(48), dp(52));
        attachSpace.rightMargin = dp(8);
        composer.addView(attach, attachSpace);
        attach.setOnClickListener(v -> pickImage());
        // The compose field starts from the draft stored for this peer.
        compose = field("Message", true); compose.setMaxLines(4); compose.setText(data.draft(username));
        compose.addTextChangedListener(watcher(() -> {
            // Reports only whether the field has text, never its content.
            if (typing != null && foreground) typing.edited(compose.getText().length() > 0);
        }));
        composer.addView(compose, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button smiley = TalqUi.iconButton(this, TalqUi.Symbol.EMOJI, "Choose emoji");
        LinearLayout.LayoutParams emojiSpace = new LinearLayout.LayoutParams(dp(48), dp(52));
        emojiSpace.leftMargin = dp(4);
        composer.addView(smiley, emojiSpace);
        smiley.setTooltipText("Choose emoji");
        smiley.setOnClickListener(v -> { if (emojiPicker != null) emojiPicker.open(compose); });
        send = button("", true); send.setContentDescription("Send message");
        TalqUi.decorate(send, TalqUi.Symbol.SEND);
        LinearLayout.LayoutParams sendSpace = new LinearLayout.LayoutParams(dp(52), dp(52));
        sendSpace.leftMargin = dp(8);
        composer.addView(send, sendSpace); root.addView(composer);
        send.setOnClickListener(v -> sendMessage());

        // Marks the conversation as read locally; a JSON failure leaves the counts as they were.
        try { data.read(username); } catch (JSONException ignored) { }
        save(); renderMessages(true); renderFriendship();
        // The first open per session fetches the newest page; loadHistory removes the peer from
        // loaded again if that request fails, so the next open retries.
        if (!loaded.contains(username)) { loaded.add(username); loadHistory(username, Long.MAX_VALUE); }
        syncFriends(); syncReceipts(username);
    }

    private void renderFriendship() {
        if (activePeer == null || friendStrip == null) return;
        friendStrip.removeAllViews();
        ChatData.Friend friend = data.friend(activePeer);
        // A conversation with one's own username counts as accepted and never shows the friendship
        // strip.
        boolean own = activePeer.equals(username); boolean accepted = own || friend.status().equals("accepted");
        friendStrip.setVisibility(accepted ? View.GONE : View.VISIBLE);
        if (!accepted) {
            String message = friend.status().equals("pending") ? (friend.direction().equals("incoming") ? "Friend request received" : "Waiting for friend acceptance")
                    : (friend.status().equals("declined") ? "Friend request declined" : "Become friends to message each other");
            friendStrip.addView(text(message, 14, MUTED));
            LinearLayout actions = row();
            if (friend.status().equals("pending") && friend.direction().equals("incoming")) {
                Button accept = button("Accept", true), decline = button("Decline", false); actions.addView(accept); actions.addView(decline);
                accept.setOnClickListener(v -> respond(activePeer, true)); decline.setOnClickListener(v -> respond(activePeer, false));
            } else if (!friend.status().equals("pending")) {
                // The request button is enabled unless the status is "declined", except when that
                // declined request was incoming.
                Button request = button("Send friend request", true); request.setEnabled(!friend.status().equals("declined") || friend.direction().equals("incoming")); actions.addView(request);
                request.setOnClickListener(v -> requestFriend(activePeer));
            }
            friendStrip.addView(actions);
        }
        // Only reached when a conversation is open, hence activePeer != null.
        if (typing != null) typing.open(activePeer, accepted && !own);
        // Sending needs a ready socket, an accepted friendship and no other send in flight.
        if (send != null) send.setEnabled(ready && accepted && pendingId == null);
        if (attach != null) attach.setEnabled(ready && accepted && !imageBusy);
        // The subtitle doubles as the connection or friendship status for this chat.
        if (chatSubtitle != null) chatSubtitle.setText(accepted ? (ready ? "Connected" : "Reconnecting\u2026") : "Friend acceptance required");
    }

    /**
     * Rebuilds the message list by diffing against the current children, reusing cached bubbles
     * and day headers so unchanged rows keep their views.
     */
    private void renderMessages(boolean scroll) {
        if (activePeer == null || messageList == null) return;
        // A different messageList means the screen was rebuilt, so cached views belong to a
        // detached tree and are dropped.
        if (renderedContainer != messageList) { clearMessageViews(); renderedContainer = messageList; }

        List<JSONObject> rows = data.messages(activePeer);
        List<View> desired = new ArrayList<View>(rows.size() + 2);
        Set<Long> visibleIds = new HashSet<Long>(Math.max(16, rows.size() * 2));
        Set<String> visibleDays = new HashSet<String>();
        String visibleDay = "";

        if (rows.isEmpty()) {
            if (emptyView == null) {
                TextView empty = text("This is the start of your conversation.", 14, MUTED);
                empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(28), 0, dp(28)); emptyView = empty;
            }
            desired.add(emptyView);
        }

        for (JSONObject row : rows) {
            long id = row.optLong("id"); visibleIds.add(id);
            String day = date(row.optString("createdAt"), true);
            // A header is inserted whenever the day text differs from the previous message's,
            // keyed by day plus that message's id, e.g. "Today:512", so separate runs with the
            // same label get separate headers.
            if (!day.isEmpty() && !day.equals(visibleDay)) {
                String dayKey = day + ':' + id; visibleDays.add(dayKey);
                TextView label = dayLabels.get(dayKey);
                if (label == null) {
                    label = text(day, 12, MUTED); label.setGravity(Gravity.CENTER);
                    label.setPadding(0, dp(16), 0, dp(12)); dayLabels.put(dayKey, label);
                }
                desired.add(label); visibleDay = day;
            }

            JSONObject image = row.optJSONObject("image"); boolean own = row.optBoolean("out");
            String mime = image == null ? "" : image.optString("mimeType");
            String signature = new JSONArray().put(row.optString("body")).put(own).put(mime).toString();
            // The caption is the time, plus delivery state for outgoing rows, e.g. "14:05  ·  "
            // followed by what data.delivery returns.
            String details = date(row.optString("createdAt"), false) + (own ? "  \u00b7  " +
                    data.delivery(activePeer, id) : "");
            MessageRow rendered = messageRows.get(id);
            // A bubble is built only for a new id or a changed signature; image rows get an image
            // container from ChatImages, text rows get link previews attached.
            if (rendered == null || !rendered.signature.equals(signature)) {
                if (image != null && images != null) {
                    LinearLayout bubble = column(); bubble.setLayoutParams(messageLayout(own));
                    images.bind(bubble, id, mime);
                    TextView time = text(details, 11, MUTED); time.setPadding(0, dp(5), 0, 0);
                    LinearLayout.LayoutParams timeLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    timeLayout.gravity = Gravity.END; bubble.addView(time, timeLayout);
                    rendered = new MessageRow(bubble, time, signature);
                } else {
                    rendered = textRow(row.optString("body"), own, details, signature);
                    if (linkPreviews != null) linkPreviews.bind(rendered.view, id,
                            row.optString("body"), own);
                }
                messageRows.put(id, rendered);
            }
            // Update the caption only when its text changed.
            if (!TextUtils.equals(rendered.caption.getText(), details)) rendered.caption.setText(details);
            if (own) TalqUi.receipt(rendered.caption, details);
            // An empty caption, e.g. from an unparseable timestamp, hides the caption line.
            rendered.caption.setVisibility(details.trim().isEmpty() ? View.GONE : View.VISIBLE);
            desired.add(rendered.view);
        }
        // Caches are pruned to the rows still listed, so they never outgrow the conversation.
        messageRows.keySet().retainAll(visibleIds); dayLabels.keySet().retainAll(visibleDays);

        // The pending bubble shows only in the chat it was sent to and is rebuilt only when
        // pendingId changes.
        if (pendingId != null && activePeer.equals(pendingPeer)) {
            if (!pendingId.equals(renderedPending)) {
                pendingView = textRow(pendingBody, true, "Sending...", "").view;
                renderedPending = pendingId;
            }
            desired.add(pendingView);
        } else { pendingView = null; renderedPending = null; }

        // Views are matched by identity.
        Set<View> wanted = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
        wanted.addAll(desired);
        // Unwanted children are removed from the end backwards so the indexes still to be visited
        // stay valid.
        for (int i = messageList.getChildCount() - 1; i >= 0; i--)
            if (!wanted.contains(messageList.getChildAt(i))) messageList.removeViewAt(i);
        // Then each desired view is placed at its index; an attached view is detached first, since
        // addView throws for a view with a parent. Children [A,B,C] with desired [A,C,D] become
        // [A,C] after removal, and then D is inserted at index 2.
        for (int i = 0; i < desired.size(); i++) {
            View view = desired.get(i);
            if (messageList.getChildAt(i) != view) {
                if (view.getParent() == messageList) messageList.removeView(view);
                messageList.addView(view, i);
            }
        }

        // The button shows only with rows present, no proof that history is exhausted, and fewer
        // than 500 cached rows.
        older.setVisibility(!rows.isEmpty() && more.getOrDefault(activePeer, true) && rows.size() < 500
                ? View.VISIBLE : View.GONE);
        older.setEnabled(!loading.contains(activePeer));
        scheduleRead();
        // Scrolling is posted so it runs after the new children are laid out.
        if (scroll) {
            final ScrollView currentScroll = messageScroll;
            // Skipped if the user has left this chat before the post runs.
            currentScroll.post(() -> { if (messageScroll == currentScroll) messageScroll.fullScroll(View.FOCUS_DOWN); });
        }
    }

    /**
     * Outgoing bubbles hug the right edge with a 38 dp gap on the left; incoming ones mirror this.
     */
    private LinearLayout.LayoutParams messageLayout(boolean out) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = out ? Gravity.END : Gravity.START;
        params.setMargins(out ? dp(38) : 0, dp(4), out ? 0 : dp(38), dp(4));
        return params;
    }

    private MessageRow textRow(String body, boolean own, String details, String signature) {
        LinearLayout bubble = column(); bubble.setPadding(dp(14), dp(10), dp(14), dp(8));
        bubble.setBackground(TalqTheme.bubble(this, own)); bubble.setLayoutParams(messageLayout(own));
        TextView content = text(body, 16, own ? ON_ACCENT : TEXT);
        LinkText.set(content, body); bubble.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView caption = text(details, 11, own ? ON_ACCENT : MUTED); caption.setVisibility(details.trim().isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams timeLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); timeLayout.gravity = Gravity.END;
        // Captions starting with "Sending" come from the pending row and get a spinner above the
        // caption.
        space(bubble, 4); if (own) { TalqUi.receipt(caption, details); if (details.startsWith("Sending")) { TalqUi.Indicator spinner = TalqUi.indicator(this, TalqUi.State.SENDING); spinner.tint(ON_ACCENT); bubble.addView(spinner, new LinearLayout.LayoutParams(dp(22), dp(22))); } } bubble.addView(caption, timeLayout);
        bubble.setOnLongClickListener(v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("TALQ message", body));
            Toast.makeText(this, "Message copied", Toast.LENGTH_SHORT).show(); return true;
        });
        // A long press on the text is forwarded so it reaches the same copy handler as the bubble.
        content.setOnLongClickListener(v -> bubble.performLongClick());
        return new MessageRow(bubble, caption, signature);
    }

    private void bubble(String body, boolean own, String details) {
        // Appends a standalone bubble with an empty signature; it is not cached in messageRows, so
        // the next renderMessages removes it.
        messageList.addView(textRow(body, own, details, "").view);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // scheduleRead refuses to post without window focus, so regaining focus retries a pending
        // read receipt.
        if (focused) scheduleRead();
    }

    private void syncReceipts(String peer) {
        // receiptLoading.add returns false when a request for this peer is already in flight,
        // which keeps one GET per peer.
        if (destroyed || signingOut || data == null || !receiptLoading.add(peer)) return;
        api.get(endpoint, "receipts", parameters("username", peer), token, (json, code, error) -> ui.post(() -> {
            // Cleared before the destroyed check so the peer is never left locked.
            receiptLoading.remove(peer);
            if (destroyed || signingOut) return;
            if (error != null) { if (code == 401) endSession(); return; }
            // New read marks can change whether a receipt is still owed, so a read is scheduled
            // again.
            applyReceipt(peer, json); scheduleRead();
        }));
    }

    private void applyReceipt(String peer, JSONObject json) {
        try {
            // Both marks are required; a missing one throws, and nothing is stored or saved.
            data.receipt(peer, json.getLong("incomingReadThrough"), json.getLong("outgoingReadThrough"));
            save();
            if (peer.equals(activePeer)) renderMessages(false);
        } catch (JSONException ignored) { }
    }

    private void scheduleRead() {
        if (destroyed || signingOut || !foreground || activePeer == null || messageList == null || data == null) return;
        final String peer = activePeer; final View visibleList = messageList;
        // Posted to the visible list so it runs after layout, then everything is checked again:
        // same peer, same list, shown, focused and in the foreground.
        visibleList.post(() -> {
            if (destroyed || signingOut || !foreground || !peer.equals(activePeer) || messageList != visibleList ||
                    !visibleList.isShown() || !hasWindowFocus()) return;
            long latest = data.lastIncoming(peer);
            // Posts only when the newest incoming id passes the local read mark: lastIncoming 57
            // against readThrough 50 reports through 57, while equal values send nothing.
            // receiptPosting keeps one POST per peer.
            if (latest <= data.readThrough(peer, false) || !receiptPosting.add(peer)) return;
            JSONObject body = new JSONObject();
            try { body.put("username", peer).put("throughMessageId", latest); } catch (JSONException ignored) { return; }
            api.request(endpoint, "receipts", body, token, (json, code, error) -> ui.post(() -> {
                receiptPosting.remove(peer);
                if (destroyed || signingOut) return;
                // Scheduling again after success covers messages that arrived while the POST was
                // in flight.
                if (error == null) { applyReceipt(peer, json); scheduleRead(); }
                else if (code == 401) endSession();
            }));
        });
    }

    private void pickImage() {
        if (imageBusy || activePeer == null || !ready) return;
        // The peer is captured so the image goes to the chat it was picked from, and
        // renderFriendship disables attach while imageBusy is set.
        imageBusy = true; pickedPeer = activePeer; renderFriendship();
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[] { "image/jpeg", "image/png", "image/gif" });
        // Request code 41 is matched in onActivityResult.
        try { startActivityForResult(picker, 41); }
        catch (ActivityNotFoundException e) { imageBusy = false; renderFriendship(); notice("No gallery picker is available on this phone."); }
    }

    @Override protected void onActivityResult(int request, int result, Intent value) {
        super.onActivityResult(request, result, value);
        // ProfilePhotos gets the first chance to claim the result.
        if (photos != null && photos.result(request, result, value)) return;
        if (request != 41) return;
        // Cancelling or an empty result releases the image lock and re-enables attach.
        if (result != RESULT_OK || value == null || value.getData() == null) {
            imageBusy = false; renderFriendship(); return;
        }
        final String peer = pickedPeer; notice("Preparing image?");
        images.prepare(value.getData(), (bytes, mime, error) -> {
            if (destroyed || signingOut) return;
            if (error != null) { imageBusy = false; renderFriendship(); notice(error); return; }
            new AlertDialog.Builder(this)
                    .setTitle(mime.equals("image/gif") ? "Send GIF?" : "Send image?")
                    .setMessage("Send this image to " + data.title(peer) + "?")
                    .setNegativeButton("Cancel", (d, w) -> { imageBusy = false; renderFriendship(); })
                    .setOnCancelListener(d -> { imageBusy = false; renderFriendship(); })
                    .setPositiveButton("Send", (d, w) -> uploadImage(peer, bytes, mime)).show();
        });
    }

    private void uploadImage(String peer, byte[] bytes, String mime) {
        notice("Sending image?");
        api.uploadImage(endpoint, peer, bytes, mime, token, (json, code, error) -> ui.post(() -> {
            if (destroyed || signingOut) return;
            imageBusy = false; renderFriendship();
            if (error != null) {
                // Code 0 is treated as unconfirmed and gets a warning; after any non-401 error the
                // friends list and newest history are reloaded, so an image that did arrive still
                // shows up.
                notice(code == 0 ? "Image send not confirmed. Check history before retrying." : error);
                if (code == 401) endSession(); else { syncFriends(); loadHistory(peer, Long.MAX_VALUE); }
                return;
            }
            try {
                // The local row takes the server's message id and image object, with a
                // device-clock timestamp and a "GIF" or "Photo" body.
                data.add(new JSONObject().put("id", json.getLong("messageId"))
                        .put("peer", peer).put("out", true)
                        .put("body", mime.equals("image/gif") ? "GIF" : "Photo")
                        .put("image", json.getJSONObject("image"))
                        .put("createdAt", Instant.now().toString()), false, false);
                save(); refresh();
                if (peer.equals(activePeer)) { renderMessages(true); syncReceipts(peer); }
            } catch (JSONException e) { notice("Image saved. Reopen the chat to refresh it."); }
        }));
    }

    private void requestFriend(String peer) {
        notice("Sending friend request\u2026");
        JSONObject body = new JSONObject(); try { body.put("username", peer); } catch (JSONException ignored) { }
        api.request(endpoint, "friends/request", body, token, (json, code, error) -> ui.post(() -> {
            if (destroyed) return;
            if (error != null) { if (code == 401) endSession(); else notice(error); return; }
            // The reply updates this relation at once; syncFriends then reloads the full list.
            applyRelation(peer, json); notice("Friend request updated"); syncFriends();
        }));
    }

    private void respond(String peer, boolean accept) {
        JSONObject body = new JSONObject(); try { body.put("username", peer).put("accept", accept); } catch (JSONException ignored) { }
        api.request(endpoint, "friends/respond", body, token, (json, code, error) -> ui.post(() -> {
            if (destroyed) return;
            if (error != null) { if (code == 401) endSession(); else notice(error); return; }
            applyRelation(peer, json); notice(accept ? "You are now friends" : "Friend request declined"); syncFriends();
        }));
    }

    private void applyRelation(String peer, JSONObject json) {
        // The server reply must carry status and direction; otherwise the relation is left
        // unchanged and a notice is shown.
        try { data.relation(peer, json.getString("status"), json.getString("direction")); save(); refresh(); }
        catch (JSONException e) { notice("Could not refresh friendship. Try again."); }
    }

    private void syncFriends() {
        if (destroyed || data == null || signingOut) return;
        api.get(endpoint, "friends", Collections.emptyMap(), token, (json, code, error) -> ui.post(() -> {
            if (destroyed || signingOut) return;
            if (error != null) {
                // A 401 anywhere ends the session; 404 here gets a dedicated message instead of
                // the raw error.
                if (code == 401) endSession(); else notice(code == 404 ? "Update TALQ-SERVER and IIS routes for the new app." : error);
                return;
            }
            // The same friends array feeds ChatData and the discover screen.
            try { data.friends(json.getJSONArray("friends")); if (discover != null) discover.friendships(json.getJSONArray("friends")); save(); refresh(); }
            catch (JSONException ignored) { }
        }));
    }

    private void syncAll() {
        // Friends and receipts are requested before the guard, since they carry their own guards.
        syncFriends(); if (activePeer != null) syncReceipts(activePeer);
        if (data == null || destroyed || signingOut) return;
        api.get(endpoint, "conversations", Collections.emptyMap(), token, (json, code, error) -> ui.post(() -> {
            if (destroyed || signingOut) return;
            if (error != null) { if (code == 401) endSession(); return; }
            try {
                // Summaries take the own username so ChatData can tell this account apart from
                // peers.
                data.summaries(json.getJSONArray("conversations"), username); save(); refresh();
            } catch (JSONException ignored) { }
        }));
    }

    private void loadHistory(String peer, long before) {
        // One history request per peer at a time; repeated taps on "Load earlier messages" are
        // dropped.
        if (loading.contains(peer) || signingOut) return;
        loading.add(peer); if (activePeer != null && activePeer.equals(peer)) older.setEnabled(false);
        api.get(endpoint, "history", parameters("username", peer, "before", Long.toString(before)), token, (json, code, error) -> ui.post(() -> {
            if (destroyed || signingOut) return; loading.remove(peer);
            // Failure of the newest-page request (before == Long.MAX_VALUE) clears loaded so the
            // next open retries.
            if (error != null) { if (before == Long.MAX_VALUE) loaded.remove(peer); if (peer.equals(activePeer)) older.setEnabled(true);
                if (code == 401) endSession(); else notice(error); return; }
            try {
                JSONArray rows = json.getJSONArray("messages");
                for (int i = 0; i < rows.length(); i++) {
                    // The peer is the other party: the recipient when this account sent the
                    // message, otherwise the sender.
                    JSONObject message = rows.getJSONObject(i); boolean own = message.getString("senderUsername").equals(username);
                    data.add(new JSONObject().put("id", message.getLong("id"))
                            .put("peer", own ? message.getString("recipientUsername") : message.getString("senderUsername"))
                            .put("out", own).put("body", message.getString("body"))
                            .put("createdAt", message.getString("createdAt")).put("image", message.optJSONObject("image")), false, false);
                }
                // A full page of 100 means older messages may exist; e.g. 37 rows sets more to
                // false, and the "Load earlier messages" button hides.
                more.put(peer, rows.length() == 100); save();
                // Only the newest page scrolls to the bottom; older pages keep the reading
                // position.
                if (peer.equals(activePeer)) renderMessages(before == Long.MAX_VALUE); else refresh();
            } catch (JSONException e) { notice("Could not read conversation history."); }
        }));
    }

    // Periodic refresh while the activity is in the foreground.
    private final Runnable refreshTick = new Runnable() { @Override public void run() {
        // Reposts itself only while the condition holds, so the loop stops in the background or
        // after logout until onStart restarts it.
        if (foreground && !destroyed && !signingOut) {
            syncFriends(); if (photos != null) photos.refresh();
            if (activePeer != null) { syncReceipts(activePeer); scheduleRead(); }
            ui.postDelayed(this, 20_000);
        }
    } };

    private void connect() {
        // socket != null keeps a single connection; the other checks stop connecting in the
        // background, before data loads or while signing out.
        if (destroyed || !foreground || data == null || socket != null || signingOut) return;
        ready = false; refresh();
        // The URL comes from endpoint.socket(savedCursor), the cursor of the last snapshot known
        // to be on disk, and the session token goes in a Bearer header.
        Request request = new Request.Builder().url(endpoint.socket(savedCursor))
                .header("Authorization", "Bearer " + token).build();
        socket = api.client.newWebSocket(request, new WebSocketListener() {
            // Callbacks from a socket that has been replaced or closed no longer match the socket
            // field and are ignored.
            private boolean current(WebSocket candidate) {
                return !destroyed && !signingOut && socket == candidate;
            }
            @Override public void onMessage(WebSocket candidate, String text) {
                // OkHttp calls the listener on its own threads, so every event is posted to the
                // main thread first.
                ui.post(() -> {
                    if (!current(candidate)) return;
                    try {
                        JSONObject event = new JSONObject(text);
                        switch (event.optString("type")) {
                            case "ready":
                                PushManager.offer(ChatActivity.this);
                                // ready is set before refresh and syncAll so the UI enables
                                // sending and shows "Connected".
                                ready = true;
                                if (typing != null) typing.connected(
                                        event.optBoolean("typingSupported"));
                                reconnectAttempts = 0;
                                notice("Connected"); refresh(); syncAll();
                                // Reloading the newest page catches an open conversation up after
                                // the reconnect.
                                if (activePeer != null) loadHistory(activePeer, Long.MAX_VALUE);
                                break;
                            case "friends_changed": if (typing != null) typing.open(null, false);
                                if (photos != null) photos.invalidate();
                                syncFriends(); break;
                            case "profiles_changed": if (photos != null) photos.changed(); break;
                            case "discovery_changed": if (discover != null) discover.changed(); break;
                            case "receipts_changed": if (activePeer != null) syncReceipts(activePeer); break;
                            case "typing":
                                if (typing != null) typing.incoming(event.optString("username"), event.optBoolean("active"));
                                break;
                            case "message":
                                JSONObject message = event.getJSONObject("message");
                                // Without a sender name, a "User #" label built from the sender id
                                // is used as the peer.
                                String peer = message.optString("senderUsername", "User #" + message.optLong("senderId"));
                                boolean own = peer.equals(username);
                                if (typing != null) typing.received(peer);
                                JSONObject row = new JSONObject().put("id", message.getLong("id")).put("peer", peer)
                                        .put("out", own).put("body", message.getString("body"))
                                        .put("createdAt", message.optString("createdAt"));
                                if (message.optJSONObject("image") != null) row.put("image", message.getJSONObject("image"));
                                // Unread counting is requested when the app is in the background
                                // or the message belongs to another chat; the list re-renders only
                                // if data.add reports a newly added row.
                                boolean added = data.add(row, true, !foreground || !peer.equals(activePeer));
                                save(); refresh(); if (added && peer.equals(activePeer)) renderMessages(true);
                                break;
                            case "sent":
                                // Only the acknowledgement for the current requestId commits the
                                // pending body as a stored message.
                                if (event.optString("requestId").equals(pendingId)) {
                                    data.add(new JSONObject().put("id", event.getLong("messageId")).put("peer", pendingPeer)
                                            .put("out", true).put("body", pendingBody).put("createdAt", Instant.now().toString()), false, false);
                                    pendingId = null; save(); refresh(); renderMessages(true);
                                    if (activePeer != null) syncReceipts(activePeer);
                                } break;
                            case "error":
                                // A failed send goes back into the draft; a 401 status ends the
                                // session.
                                if (event.optString("requestId").equals(pendingId)) restorePending();
                                if (event.optInt("status") == 401) endSession(); else { notice(event.optString("error", "Message not sent")); syncFriends(); refresh(); }
                                break;
                        }
                    } catch (JSONException e) {
                        notice("Could not read a message. Reopen the conversation to sync.");
                    }
                });
            }
            // Answers the server's close with the same code, completing the WebSocket close
            // handshake.
            @Override public void onClosing(WebSocket candidate, int code, String reason) { candidate.close(code, null); }
            // Close code 1008 (policy violation) is treated as a rejected token.
            @Override public void onClosed(WebSocket candidate, int code, String reason) { ended(candidate, code == 1008); }
            @Override public void onFailure(WebSocket candidate, Throwable error, Response response) {
                // A 401 on the upgrade response also means the token was rejected.
                ended(candidate, response != null && response.code() == 401);
            }
        });
    }

    private void ended(WebSocket closed, boolean invalidToken) {
        ui.post(() -> {
            // Ignores sockets that are no longer current, including the one disconnect() closes
            // after nulling the field.
            if (destroyed || socket != closed || signingOut) return;
            socket = null; ready = false;
            if (typing != null) typing.connected(false);
            // A send still pending when the socket drops may or may not have arrived, so it is
            // restored to the draft with a warning.
            boolean uncertain = pendingId != null; restorePending(); refresh();
            notice(uncertain ? "Send not confirmed. Check the conversation before retrying." : "Reconnecting\u2026");
            if (invalidToken) endSession();
            else if (foreground) ui.postDelayed(retry, Math.min(30_000, 1_000L << Math.min(reconnectAttempts++, 5)));
        });
    }

    /**
     * Checked again when it fires, since the app may have gone to the background, reconnected or
     * started signing out during the delay.
     */
    private final Runnable retry = () -> { if (foreground && socket == null && data != null && !signingOut) connect(); };

    private void sendMessage() {
        if (!ready || socket == null || pendingId != null || activePeer == null) return;
        ChatData.Friend friend = data.friend(activePeer);
        if (!activePeer.equals(username) && !friend.status().equals("accepted")) {
            notice("Accept the friend request before messaging."); return;
        }
        String body = compose.getText().toString();
        // Length is counted in code points, so a character outside the Basic Multilingual Plane
        // counts once even though it takes two chars in Java.
        if (body.trim().isEmpty() || body.codePointCount(0, body.length()) > 4000) {
            notice("Write a message containing 1\u20134000 characters."); return;
        }
        if (typing != null) typing.stop();
        // The random requestId links the later "sent" or "error" event to this send.
        pendingId = UUID.randomUUID().toString(); pendingPeer = activePeer; pendingBody = body;
        try {
            boolean sent = socket.send(new JSONObject().put("type", "send").put("requestId", pendingId)
                    .put("recipient", pendingPeer).put("body", body).toString());
            // Only a queued send clears the field and the draft; the body stays in pendingBody so
            // restorePending can put it back.
            if (sent) { compose.setText(""); data.draft(activePeer, ""); save(); renderMessages(true); renderFriendship(); }
            else { pendingId = null; notice("Connection unavailable. Please try again."); }
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Moves an unconfirmed send back into the peer's draft, and into the compose field if that
     * chat is open, then clears pendingId.
     */
    private void restorePending() {
        if (pendingId == null || data == null) return;
        try { data.draft(pendingPeer, pendingBody); if (pendingPeer.equals(activePeer) && compose != null) compose.setText(pendingBody); }
        catch (JSONException ignored) { }
        pendingId = null; save();
    }

    private void disconnect() {
        if (typing != null) typing.connected(false);
        ready = false; restorePending();
        // The field is nulled before close(), so the later onClosed finds no match in ended() and
        // no retry is scheduled.
        if (socket != null) { WebSocket old = socket; socket = null; old.close(1000, "App paused"); }
        refresh();
    }

    /**
     * Brings connection indicators, the open conversation or the home list, and the request count
     * up to date with data and ready.
     */
    private void refresh() {
        if (destroyed || data == null) return;
        if (connection != null) connection.setState(ready ? TalqUi.State.ONLINE : TalqUi.State.LOADING);
        if (status != null) status.setText(ready ? "Connected" : "Reconnecting\u2026");
        if (activePeer != null) { renderFriendship(); renderMessages(false); }
        else if (adapter != null && list != null) adapter.notifyDataSetChanged();
        // The Contacts label is only updated on home screens, where the bottom bar exists.
        if (contactsTab != null && activePeer == null) contactsTab.setText("Contacts" + (data.requests() > 0 ? " (" + data.requests() + ")" : ""));
    }

    private final class Rows extends BaseAdapter {
        /**
         * Recomputed on every call from the current tab, search text and segment, so getCount,
         * getItem and getView reflect the latest data.
         */
        List<?> rows() {
            String value = search == null ? "" : search.getText().toString();
            return tab.equals("Chats") ? data.threads(value) : data.friends(value, requestsMode);
        }
        Object item(int index) { return rows().get(index); }
        @Override public int getCount() { return rows().size(); }
        @Override public Object getItem(int index) { return item(index); }
        @Override public long getItemId(int index) { return index; }
        /**
         * Ignores the recycled view and builds a new row each time.
         */
        @Override public View getView(int index, View recycled, ViewGroup parent) {
            Object value = item(index); String username, title, subtitle, when = ""; int unread = 0;
            if (value instanceof ChatData.ThreadRow) {
                ChatData.ThreadRow conversation = (ChatData.ThreadRow) value; username = conversation.username();
                title = conversation.title(); subtitle = conversation.preview(); when = date(conversation.time(), false); unread = conversation.unread();
            } else {
                ChatData.Friend friend = (ChatData.Friend) value; username = friend.username(); title = friend.title();
                subtitle = friend.status().equals("accepted") ? (title.equals(username) ? "TALQ friend" : username)
                        : (friend.direction().equals("incoming") ? "Wants to add you" : "Friend request sent");
            }
            LinearLayout row = row(); row.setPadding(dp(10), dp(16), dp(10), dp(16));
            row.addView(avatar(username, 48));
            LinearLayout labels = column(); labels.setPadding(dp(13), 0, dp(8), 0);
            TextView titleView = text(title, 17, TEXT); titleView.setTypeface(null, Typeface.BOLD); titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            TextView preview = text(subtitle, 14, unread > 0 ? TEXT : MUTED); preview.setSingleLine(); preview.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(titleView); space(labels, 4); labels.addView(preview); row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout meta = column(); meta.setGravity(Gravity.END); meta.addView(text(when, 11, MUTED));
            if (unread > 0) {
                TalqUi.Indicator badge = TalqUi.indicator(ChatActivity.this, TalqUi.State.UNREAD);
                badge.count(unread); badge.tint(ACCENT); space(meta, 5);
                meta.addView(badge, new LinearLayout.LayoutParams(dp(28), dp(28)));
            }
            row.addView(meta); return row;
        }
    }

    private View connectionStatus() {
        LinearLayout line = row();
        // Replaces the indicator reference and attaches the current status view; base() makes a
        // new status, so this runs once per rebuild.
        connection = TalqUi.indicator(this, ready ? TalqUi.State.ONLINE : TalqUi.State.LOADING);
        connection.setContentDescription(ready ? "Your connection is online" : "Connecting to TALQ");
        line.addView(connection, new LinearLayout.LayoutParams(dp(28), dp(24)));
        line.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); return line;
    }

    /**
     * Notices share the status line, so the next refresh() replaces them with the connection
     * state.
     */
    private void notice(String message) { if (!destroyed && status != null) status.setText(message); }

    private void saveDraft() {
        // Nothing to store outside a conversation or before history has loaded.
        if (activePeer == null || compose == null || data == null) return;
        try { data.draft(activePeer, compose.getText().toString()); save(); } catch (JSONException ignored) { }
    }

    private final Runnable flush = this::saveNow;

    /**
     * Debounces writes: calls within 80 ms of each other collapse into one saveNow.
     */
    private void save() { ui.removeCallbacks(flush); ui.postDelayed(flush, 80); }

    private void saveNow() {
        if (data == null || cacheKey == null || disk.isShutdown()) return;
        ui.removeCallbacks(flush);
        // The cursor is recorded only after the snapshot has been written.
        final String snapshot = data.snapshot(); final long cursor = data.cursor();
        try { disk.execute(() -> {
            try { store.write(cacheKey, snapshot); savedCursor = cursor; }
            catch (Exception e) { ui.post(() -> notice("Could not save chat data on this phone. Check free storage.")); }
        }); } catch (RejectedExecutionException ignored) { }
    }

    private void logout() {
        // Re-entry is blocked because logout can be triggered both by the user and by several
        // expired-session paths.
        if (signingOut) return; if (emojiPicker != null) emojiPicker.close();
        signingOut = true; if (photos != null) photos.close();
        PushManager.signOut(this);
        // Timers stop, the draft and snapshot are written, then the socket closes; disconnect()
        // sees signingOut, so no reconnect follows.
        ui.removeCallbacks(retry); ui.removeCallbacks(refreshTick); saveDraft(); saveNow(); disconnect();
        disk.execute(() -> {
            try {
                // Local secrets are removed before the best-effort network notification.
                store.remove("session"); SessionState.token = null; SessionState.username = null;
                // The sign-in screen opens from the server reply, whether the logout call
                // succeeded or failed.
                api.request(endpoint, "logout", new JSONObject(), token, (json, code, error) -> ui.post(() -> {
                    if (error != null) Toast.makeText(getApplicationContext(), "Signed out on this phone. Server session revocation could not be confirmed.", Toast.LENGTH_LONG).show();
                    if (!destroyed) returnToSignIn();
                }));
            } catch (Exception e) { ui.post(() -> { signingOut = false; notice("Could not clear saved sign-in. Please retry logout."); }); }
        });
    }

    // The notice follows logout(), whose disconnect() would overwrite it with the connection state.
    private void endSession() { logout(); notice("Your session ended. Please sign in again."); }

    private void returnToSignIn() {
        // NEW_TASK with CLEAR_TASK clears the back stack, so back cannot return to this screen.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish();
    }

    private Map<String, String> parameters(String... values) {
        Map<String, String> result = new HashMap<String, String>();
        // Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException
        // for the last key.
        for (int i = 0; i < values.length; i += 2) result.put(values[i], values[i + 1]);
        return result;
    }

    /**
     * Converts dp to pixels with rounding: 18 dp at density 2.75 is 49.5, which rounds to 50 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    private LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

    private View avatar(String username, int dpSize) {
        if (photos != null) return photos.view(username,
                data == null ? username : data.title(username), dpSize);
        // The fallback avatar shows the first one or two characters of the username in upper case.
        TextView avatar = text(username.substring(0, Math.min(2, username.length())).toUpperCase(Locale.ROOT), dpSize > 50 ? 23 : 17, TEXT);
        avatar.setGravity(Gravity.CENTER); avatar.setTypeface(null, Typeface.BOLD);
        int[] dark = {0xFF3C434B, 0xFF474F58, 0xFF313941, 0xFF535960};
        int[] light = {0xFFDCE1E5, 0xFFD2D9DE, 0xFFE1E5E8, 0xFFCBD3DA};
        int[] palette = TalqTheme.dark(this) ? dark : light;
        // floorMod keeps negative hash codes in range, so the same name always gets the same
        // colour: a hash of -7 picks index 1 of 4.
        avatar.setBackground(shape(palette[Math.floorMod(username.hashCode(), palette.length)], dpSize));
        avatar.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize))); return avatar;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view;
    }

    private GradientDrawable shape(int color, int radius) {
        // Avatars pass their size as the radius, which is at least half the side, so their squares
        // render as circles.
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }

    private EditText field(String hint, boolean multiline) {
        EditText field = new EditText(this); field.setTextColor(TEXT); field.setHintTextColor(MUTED); field.setHint(hint);
        field.setTextSize(16); field.setInputType((multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) | InputType.TYPE_CLASS_TEXT);
        field.setPadding(dp(14), dp(12), dp(14), dp(12)); field.setBackground(shape(CARD, 18)); return field;
    }

    private Button button(String label, boolean primary) {
        Button action = AppControls.button(this, label, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(dp(3), dp(4), dp(3), dp(4));
        action.setLayoutParams(params); return action;
    }

    private void space(LinearLayout layout, int height) { layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }

    private TextWatcher watcher(final Runnable action) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Only onTextChanged runs the action, once per edit.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { action.run(); }
            @Override public void afterTextChanged(Editable s) { }
        };
    }

    private String normalize(String value) { return value.trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT); }

    private String date(String iso, boolean day) {
        // An empty timestamp and any parse failure both give "", which hides captions and skips
        // day headers.
        if (iso.isEmpty()) return "";
        try {
            ZonedDateTime value = Instant.parse(iso).atZone(ZoneId.systemDefault());
            if (day) {
                LocalDate date = value.toLocalDate();
                // Day mode gives "Today", "Yesterday" or "MMM d, yyyy" in the device zone and
                // locale.
                if (date.equals(LocalDate.now())) return "Today";
                if (date.equals(LocalDate.now().minusDays(1))) return "Yesterday";
                return value.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()));
            }
            // Caption mode shows HH:mm for today's messages and "MMM d" for older ones.
            return value.format(DateTimeFormatter.ofPattern(value.toLocalDate().equals(LocalDate.now()) ? "HH:mm" : "MMM d", Locale.getDefault()));
        } catch (Exception e) { return ""; }
    }
}
