/*
 * Shows round avatars for usernames, loads their profile photos from a remote service only while
 * they are visible, and lets the owner pick, preview, upload or remove their own photo. Each
 * avatar joins the attached set while it is in the window. Scroll and layout events in the window,
 * attaches and state changes call refresh(), which debounces into visible(). visible() fetches
 * only for on-screen avatars whose cache entry is missing or expired. Results go into a
 * byte-bounded LRU cache keyed by username, and a revision counter discards responses begun before
 * a change. Nothing is fetched until resume() is called; picker results must be passed to
 * result(), and close() releases everything.
 */
package com.evvilor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ProfilePhotos implements AutoCloseable {
    /**
     * Callbacks to the owning screen: expired() is called on a 401 instead of caching or reporting
     * anything, message() carries user-facing text, and stateChanged() fires whenever the busy
     * flag is set.
     */
    interface Host {
        void expired();

        void message(String text);

        void stateChanged();
    }
    /**
     * Network operations used for lookups and edits; every callback here is read as response, HTTP
     * code and error string, with a null error meaning success.
     */
    interface Remote {
        void get(String username, String knownPhotoId, TalqApi.Result callback);

        void put(byte[] jpeg, TalqApi.Result callback);

        void remove(TalqApi.Result callback);
    }
    private static final long TTL_MS = 60_000;
    /**
     * A server reporting photos disabled is not asked again for 60 s + 240 s = 5 minutes, because
     * decode adds this to the normal deadline.
     */
    private static final long NEGATIVE_TTL_MS = 4 * TTL_MS;
    /**
     * Failed or rejected lookups block retries for 30 s and show initials meanwhile.
     */
    private static final long FAILURE_TTL_MS = 30_000;
    private static final long DEBOUNCE_MS = 100;
    /**
     * Budget measured by sizeOf below, so it bounds bitmap memory rather than entry count.
     */
    private static final int CACHE_BYTES = 4 * 1024 * 1024;
    /**
     * Upper bound on the base64 text length, checked before decoding; 90,000 characters decode to
     * at most 67,500 bytes.
     */
    private static final int PHOTO_CHARS = 90_000;
    /**
     * Caps concurrent avatar lookups; avatars skipped by the cap are retried on the refresh posted
     * when a lookup completes.
     */
    private static final int MAX_FETCHES = 2;
    /**
     * Request code passed to startActivityForResult and matched in result().
     */
    static final int PICK = 42;
    private final Activity activity;
    private final Remote remote;
    private final String owner;
    private final Host host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    /**
     * Avatars currently in the window, kept in attach order; filled and emptied by Avatar's attach
     * and detach callbacks.
     */
    private final Set<Avatar> attached = new LinkedHashSet<>();
    /**
     * Usernames with a lookup in flight, used to avoid duplicate requests and enforce MAX_FETCHES.
     */
    private final Set<String> loading = new HashSet<>();
    private final LruCache<String, Photo> cache = new LruCache<>(CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Photo value) {
            // Entries without a bitmap still cost 256 so negative results can be evicted; for
            // example a 200x200 ARGB_8888 bitmap costs 160,000 + 256 = 160,256 of the 4 MiB
            // budget.
            return 256 + (value.bitmap() == null ? 0 : value.bitmap().getAllocationByteCount());
        }
    };
    private final ViewTreeObserver observer;
    private final ViewTreeObserver.OnScrollChangedListener scroll = this::refresh;
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::refresh;
    /**
     * Clears scheduled before the pass so any refresh() during or after it can post a new one.
     */
    private final Runnable update = () -> {
        scheduled = false;
        visible();
    };
    private AlertDialog dialog;
    /**
     * Bumped by changed(), invalidate() and a confirmed save; fetch captures it and drops its
     * result if it has moved.
     */
    private int revision;
    private boolean active;
    private boolean scheduled;
    /**
     * True from pick() until the preview is cancelled, the picked file fails, or a save or removal
     * completes.
     */
    private boolean busy;
    /**
     * Set while manage() waits for the owner's lookup, blocking repeated opens.
     */
    private boolean editing;
    /**
     * Set while an upload or removal is in flight, blocking a second request.
     */
    private boolean saving;
    private boolean closed;
    ProfilePhotos(Activity activity, String owner, Host host, Remote remote) {
        this.activity = activity;
        this.remote = remote;
        this.owner = owner;
        this.host = host;
        // Listening on the decor view's observer makes any scroll or layout in the window start a
        // debounced visibility pass; close() removes both listeners.
        observer = activity.getWindow().getDecorView().getViewTreeObserver();
        observer.addOnScrollChangedListener(scroll);
        observer.addOnGlobalLayoutListener(layout);
    }
    ProfilePhotos(Activity activity, TalqApi api, Endpoint endpoint, String token,
                  String owner, Host host) {
        // Adapts TalqApi calls on one endpoint and token to the Remote interface.
        this(activity, owner, host, new Remote() {
            @Override
            public void get(String username, String known, TalqApi.Result callback) {
                Map<String, String> query = new HashMap<>();
                query.put("username", username);
                // knownId is sent only when a previous id exists, letting the server answer with
                // unchanged instead of the full photo.
                if (!known.isEmpty()) query.put("knownId", known);
                api.get(endpoint, "profile/photo", query, token, callback);
            }

            @Override
            public void put(byte[] jpeg, TalqApi.Result callback) {
                api.uploadProfilePhoto(endpoint, jpeg, token, callback);
            }

            @Override
            public void remove(TalqApi.Result callback) {
                api.method(endpoint, "profile/photo", "DELETE", null, token, callback);
            }
        });
    }
    /**
     * The size is in dp for a square avatar; description only feeds the initials, while username
     * is the cache key and lookup name.
     */
    View view(String username, String description, int size) {
        Avatar avatar = new Avatar(username, description);
        avatar.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return avatar;
    }
    boolean busy() {
        return busy;
    }
    /**
     * Stops any pending visibility pass; lookups already in flight still complete and are cached.
     */
    void pause() {
        active = false;
        ui.removeCallbacks(update);
        scheduled = false;
    }
    /**
     * Going through changed() expires every entry, so visible avatars are rechecked against the
     * server after a pause.
     */
    void resume() {
        active = true;
        changed();
    }
    /**
     * Unlike invalidate(), current bitmaps stay on screen during refetch, and each refetch carries
     * the old id as knownId.
     */
    void changed() {
        revision++;
        // Keep cached bitmaps but mark every entry as expired so it is fetched again.
        var entries = cache.snapshot();
        for (var entry : entries.entrySet()) {
            Photo photo = entry.getValue();
            // An expiry of 0 is below any elapsedRealtime(), so visible() treats the entry as
            // stale.
            cache.put(entry.getKey(), new Photo(photo.id(), photo.bitmap(), 0));
        }
        refresh();
    }
    /**
     * Drops all cached photos and returns every attached avatar to initials until new lookups
     * finish.
     */
    void invalidate() {
        revision++;
        cache.evictAll();
        for (Avatar avatar : attached) avatar.apply(null);
        refresh();
    }
    /**
     * Calls within 100 ms collapse into one visible() pass because scheduled stays true until
     * update runs.
     */
    void refresh() {
        if (closed || scheduled) return;
        scheduled = true;
        ui.postDelayed(update, DEBOUNCE_MS);
    }
    private void visible() {
        if (!active || closed) return;
        for (Avatar avatar : new ArrayList<>(attached)) {
            // Skips avatars that are hidden or fully clipped off screen, so off-screen list rows
            // cost no requests.
            if (!avatar.isShown() || !avatar.getGlobalVisibleRect(new Rect())) continue;
            Photo current = cache.get(avatar.username);
            // A stale entry is still shown while its refetch is pending.
            if (current != null) avatar.apply(current);
            // Fresh until the deadline: an entry stored at elapsed time 1,000 ms with the normal
            // TTL is reused until 61,000 ms.
            if (current != null && current.expires() >= SystemClock.elapsedRealtime()) continue;
            if (loading.contains(avatar.username) || loading.size() >= MAX_FETCHES) continue;
            fetch(avatar.username, current);
        }
    }
    /**
     * The lookup result is decoded in the callback, then cache and avatars are updated through the
     * ui handler.
     */
    private void fetch(String username, Photo previous) {
        loading.add(username);
        int startRevision = revision;
        remote.get(username, previous == null ? "" : previous.id(), (response, code, error) -> {
            Photo next;
            try {
                // Transport errors and rejected responses both become an empty, bitmap-less entry,
                // so the avatar drops back to initials for 30 s.
                next = error == null ? decode(response, previous)
                        : new Photo("", null, SystemClock.elapsedRealtime() + FAILURE_TTL_MS);
            } catch (Exception rejected) {
                next = new Photo("", null,
                        SystemClock.elapsedRealtime() + FAILURE_TTL_MS);
            }
            Photo result = next;
            ui.post(() -> {
                // The slot is freed before the closed check so the in-flight set never keeps a
                // finished username.
                loading.remove(username);
                if (closed) return;
                // On 401 nothing is cached and the host handles the expired session.
                if (code == 401) {
                    host.expired();
                    return;
                }
                // A response that started before a change or invalidation is discarded; the
                // refresh below fetches it again.
                if (startRevision == revision) {
                    cache.put(username, result);
                    for (Avatar avatar : attached) {
                        if (avatar.username.equals(username)) avatar.apply(result);
                    }
                }
                // Lets avatars held back by MAX_FETCHES or a stale revision get their turn.
                refresh();
            });
        });
    }
    /**
     * Cases: disabled gives a 5-minute negative entry; an empty photoId means no photo for 60 s; a
     * malformed id or bad image throws IOException; unchanged with the same previous id reuses
     * that bitmap; otherwise the base64 photo must decode to exactly SIZE by SIZE pixels.
     */
    private static Photo decode(JSONObject response, Photo previous) throws Exception {
        long expires = SystemClock.elapsedRealtime() + TTL_MS;
        if (!response.optBoolean("enabled")) {
            return new Photo("", null, expires + NEGATIVE_TTL_MS);
        }
        String id = response.optString("photoId");
        if (id.isEmpty()) return new Photo("", null, expires);
        // The id must be exactly 43 characters from A-Z, a-z, 0-9, underscore and hyphen.
        if (!id.matches("[A-Za-z0-9_-]{43}")) throw new IOException();
        // unchanged is honoured only when a previous bitmap with the same id exists; otherwise the
        // full photo field is required.
        if (response.optBoolean("unchanged") && previous != null
                && previous.bitmap() != null && previous.id().equals(id)) {
            return new Photo(id, previous.bitmap(), expires);
        }
        String data = response.optString("photo");
        if (data.length() > PHOTO_CHARS) throw new IOException();
        byte[] decoded = Base64.decode(data, Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The bounds-only pass reads dimensions without allocating pixels, so a wrongly sized
        // image is rejected cheaply.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(decoded, 0, decoded.length, bounds);
        if (bounds.outWidth != ProfilePhotoCodec.SIZE
                || bounds.outHeight != ProfilePhotoCodec.SIZE) throw new IOException();
        Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        // decodeByteArray returns null for data it cannot decode.
        if (bitmap == null) throw new IOException();
        return new Photo(id, bitmap, expires);
    }
    /**
     * Only one editor flow at a time: ignored while busy, while a lookup is pending, or while a
     * dialog is showing. The owner's photo is fetched with no known id so the full image comes
     * back.
     */
    void manage() {
        if (closed || busy || editing || dialog != null && dialog.isShowing()) return;
        editing = true;
        remote.get(owner, "", (response, code, error) -> {
            Photo photo = null;
            if (error == null) {
                try { photo = decode(response, null); } catch (Exception ignored) {
                }
            }
            Photo fetched = photo;
            ui.post(() -> {
                editing = false;
                if (closed) return;
                if (code == 401) {
                    host.expired();
                    return;
                }
                // A failed lookup or a server with photos disabled shows a message instead of the
                // dialog.
                if (error != null || response == null || !response.optBoolean("enabled")) {
                    host.message(error != null ? error
                            : "Profile photos need the server's photo setup first.");
                    return;
                }
                // Seeding the cache with a fresh entry lets the 96 dp preview avatar below show
                // the photo on its first pass without another request.
                if (fetched != null) cache.put(owner, fetched);
                LinearLayout body = new LinearLayout(activity);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setPadding(dp(20), dp(12), dp(20), dp(12));
                body.setGravity(Gravity.CENTER_HORIZONTAL);
                body.addView(view(owner, owner, 96));
                TextView note = new TextView(activity);
                note.setText("Visible to friends, recipients of your friend requests, and "
                        + "eligible nearby Discover users. Blocks are respected.");
                note.setPadding(0, dp(16), 0, 0);
                body.addView(note);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("Profile photo").setView(body)
                        .setPositiveButton("Choose photo", (chooseDialog, chosen) -> pick())
                        .setNegativeButton("Close", null);
                // Removal is offered only when the owner currently has a photo id; its
                // confirmation replaces the dialog field.
                if (fetched != null && !fetched.id().isEmpty()) builder.setNeutralButton(
                        "Remove photo", (removeDialog, removed) -> dialog = new AlertDialog.Builder(
                                activity).setTitle("Remove profile photo?").setMessage(
                                "Your initials will appear instead.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Remove", (confirm, accepted) -> remove())
                                .show());
                dialog = builder.show();
            });
        });
    }
    /**
     * busy is set before launching so the host can disable other actions; it is cleared on picker
     * failure here or later by result(), the preview dialog or finish().
     */
    private void pick() {
        setBusy(true);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"image/jpeg", "image/png"});
        try {
            activity.startActivityForResult(intent, PICK);
        } catch (ActivityNotFoundException rejected) {
            setBusy(false);
            host.message("No photo picker is available.");
        }
    }
    /**
     * Returns true for any PICK result so the caller stops dispatching it. The file is read and
     * prepared on the single background executor, then a preview dialog on the ui thread asks for
     * confirmation.
     */
    boolean result(int request, int code, Intent data) {
        if (request != PICK) return false;
        if (closed) return true;
        // A cancelled pick or missing uri clears busy and shows nothing.
        if (code != Activity.RESULT_OK || data == null || data.getData() == null) {
            setBusy(false);
            return true;
        }
        Uri uri = data.getData();
        host.message("Preparing profile photo…");
        files.execute(() -> {
            try {
                byte[] source;
                try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                    source = ProfilePhotoCodec.read(stream);
                }
                byte[] prepared = ProfilePhotoCodec.prepare(source);
                Bitmap preview = BitmapFactory.decodeByteArray(prepared, 0, prepared.length);
                ui.post(() -> {
                    if (closed) return;
                    ImageView image = new ImageView(activity);
                    image.setImageBitmap(preview);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    circle(image);
                    FrameLayout frame = new FrameLayout(activity);
                    FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams(
                            dp(192), dp(192), Gravity.CENTER);
                    frame.setPadding(0, dp(16), 0, dp(16));
                    frame.addView(image, imageLayout);
                    frame.setMinimumHeight(dp(224));
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("Use this profile photo?").setView(frame)
                            .setNegativeButton("Cancel", (cancelDialog, cancelled) ->
                                    setBusy(false))
                            .setOnCancelListener(cancelled -> setBusy(false))
                            .setPositiveButton("Use photo", (confirm, accepted) ->
                                    upload(prepared))
                            .show();
                });
            } catch (Exception rejected) {
                ui.post(() -> {
                    if (closed) return;
                    setBusy(false);
                    String message = rejected.getMessage();
                    // Only these known codec messages reach the user verbatim; any other failure
                    // text is replaced, so a new message must be added to this set to be shown.
                    if (message == null || !Set.of("Choose a JPG or PNG profile photo",
                            "Choose a smaller photo", "Photo could not be decoded",
                            "Photo could not be prepared", "Choose a photo up to 20 MB")
                            .contains(message)) {
                        message = "Photo could not be opened. Choose a different JPG or PNG.";
                    }
                    host.message(message);
                });
            }
        });
        return true;
    }
    /**
     * busy stays set from pick() until finish() clears it.
     */
    private void upload(byte[] jpeg) {
        if (closed || saving) return;
        saving = true;
        host.message("Saving profile photo…");
        remote.put(jpeg, (response, code, error) -> finish(response, code, error,
                "Profile photo saved."));
    }
    /**
     * Requires busy to be false because removal sets it itself for the duration of the request.
     */
    private void remove() {
        if (closed || busy || saving) return;
        saving = true;
        setBusy(true);
        remote.remove((response, code, error) -> finish(response, code, error,
                "Profile photo removed."));
    }
    /**
     * Shared completion for upload and removal: the response is decoded like a lookup, and on the
     * ui thread saving and busy are cleared before any branch.
     */
    private void finish(JSONObject response, int code, String error, String success) {
        Photo result = null;
        if (error == null) {
            try { result = decode(response, null); } catch (Exception ignored) {
            }
        }
        Photo confirmed = result;
        ui.post(() -> {
            if (closed) return;
            saving = false;
            setBusy(false);
            if (code == 401) {
                host.expired();
                return;
            }
            if (error != null) {
                // A code of 0 with an error is treated as an unconfirmed outcome, so changed()
                // expires the cache to recheck on the next pass.
                if (code == 0) changed();
                host.message(code == 0
                        ? "Photo change not confirmed. Reopen your profile before retrying." : error);
                return;
            }
            // Bumping revision discards in-flight lookups that could bring back the old photo; if
            // decoding failed, owner avatars show initials.
            revision++;
            cache.evictAll();
            if (confirmed != null) cache.put(owner, confirmed);
            for (Avatar avatar : attached) {
                if (avatar.username.equals(owner)) avatar.apply(confirmed);
            }
            host.message(success);
            Toast.makeText(activity, success, Toast.LENGTH_SHORT).show();
            refresh();
        });
    }
    private void setBusy(boolean value) {
        busy = value;
        host.stateChanged();
    }
    /**
     * Takes the first two code points so surrogate pairs stay whole: "ab" gives "AB", "x" gives
     * "X", and null or blank gives "?".
     */
    static String initials(String username) {
        if (username == null || username.isBlank()) return "?";
        int count = username.codePointCount(0, username.length());
        return username.substring(0, username.offsetByCodePoints(0, Math.min(2, count)))
                .toUpperCase(Locale.ROOT);
    }
    /**
     * The oval is computed from the view's size each time the outline is requested, so it follows
     * resizes.
     */
    private static void circle(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        view.setClipToOutline(true);
    }
    private int dp(int value) {
        return AppControls.dp(activity, value);
    }
    /**
     * Idempotent. Listeners are removed only while the observer is alive, and removing all ui
     * callbacks drops pending passes and posted results.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        pause();
        if (observer.isAlive()) {
            observer.removeOnScrollChangedListener(scroll);
            observer.removeOnGlobalLayoutListener(layout);
        }
        if (dialog != null) dialog.dismiss();
        for (Avatar avatar : attached) avatar.apply(null);
        attached.clear();
        cache.evictAll();
        ui.removeCallbacksAndMessages(null);
        // shutdownNow also interrupts a photo being read or prepared.
        files.shutdownNow();
    }
    /**
     * Initials sit under a circular image, and apply() shows exactly one of them.
     */
    private final class Avatar extends FrameLayout {
        final String username;
        final TextView initials;
        final ImageView image;
        Bitmap shown;
        Avatar(String username, String label) {
            super(activity);
            this.username = username;
            TalqTheme.Palette palette = TalqTheme.colors(activity);
            setBackground(TalqTheme.surface(activity, palette.surface(), 100));
            initials = new TextView(activity);
            initials.setText(ProfilePhotos.initials(label));
            initials.setGravity(Gravity.CENTER);
            initials.setTextColor(palette.text());
            initials.setTextSize(20);
            initials.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(initials, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            circle(image);
            addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Starts on initials until a visibility pass applies a cached photo.
            apply(null);
        }
        void apply(Photo photo) {
            Bitmap bitmap = photo == null ? null : photo.bitmap();
            // The image is reset only when the bitmap reference changes, so repeated passes with
            // the same photo do not reassign it.
            if (shown != bitmap) {
                shown = bitmap;
                image.setImageBitmap(bitmap);
            }
            image.setVisibility(bitmap == null ? GONE : VISIBLE);
            initials.setVisibility(bitmap == null ? VISIBLE : GONE);
            setContentDescription((bitmap == null ? "Initials for " : "Profile photo of ")
                    + username);
        }
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached.add(this);
            // A newly attached avatar triggers a pass so it loads without waiting for a scroll.
            refresh();
        }
        @Override
        protected void onDetachedFromWindow() {
            attached.remove(this);
            // Drops the bitmap reference while detached. Clearing shown makes the next apply() set
            // the image again; until then the initials show.
            image.setImageDrawable(null);
            shown = null;
            apply(null);
            super.onDetachedFromWindow();
        }
    }
    // expires is a SystemClock.elapsedRealtime() deadline.
    private record Photo(String id, Bitmap bitmap, long expires) {
    }
}
