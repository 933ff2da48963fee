/*
 * Adds a tappable preview card under the first web link of a chat bubble and fills it lazily from
 * the server's link-preview route. Window layout and scroll events schedule a debounced pass over
 * attached cards. Visible cards are queued, cards with the same URL share one lookup through the
 * pending map, and at most two requests run at once. Replies become Data, are cached by URL in a
 * size-bounded LruCache and are applied to every waiting card on the main looper. Nothing loads
 * until resume sets active; pause stops the passes, and close removes the listeners and drops all
 * state.
 */
package com.evvilor.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class ChatLinkPreviews implements AutoCloseable {
    private final Activity activity;
    private final TalqApi api;
    private final Endpoint endpoint;
    private final String token;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Cards currently in a window; Card's attach callbacks keep it current, and each visibility
     * pass walks it.
     */
    private final Set<Card> attached = new HashSet<>();
    /**
     * Cards waiting for a request slot, in the order they were first seen visible.
     */
    private final ArrayDeque<Card> queued = new ArrayDeque<>();
    /**
     * One entry per URL with a lookup queued or running; the list holds every card waiting on that
     * URL, so one reply fills them all.
     */
    private final Map<String, List<Card>> pending = new HashMap<>();
    /**
     * The budget is 2 MiB counted in bytes: each entry costs its bitmap allocation plus a flat
     * 2048 for the text. A 100x100 bitmap at 4 bytes per pixel therefore counts as 42,048, so
     * about 49 such entries fit.
     */
    private final LruCache<String, Data> cache = new LruCache<>(2 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Data value) {
            int image = value.picture() == null ? 0 : value.picture().getAllocationByteCount();
            return image + 2048;
        }
    };
    private final ViewTreeObserver observer;
    /**
     * Requests sent whose result has not yet been handled; pump starts no more while it is 2.
     */
    private int running;
    private boolean active;
    private boolean closed;
    /**
     * True while an update is posted, so a burst of layout and scroll events yields one pass.
     */
    private boolean scheduled;

    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::requestUpdate;
    private final ViewTreeObserver.OnScrollChangedListener scroll = this::requestUpdate;
    private final Runnable update = this::visibleCards;

    ChatLinkPreviews(Activity activity, TalqApi api, Endpoint endpoint, String token) {
        this.activity = activity;
        this.api = api;
        this.endpoint = endpoint;
        this.token = token;
        // The decor view's observer reports layout and scroll changes for the whole window; it is
        // kept so close can remove the same listeners.
        observer = activity.getWindow().getDecorView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(layout);
        observer.addOnScrollChangedListener(scroll);
    }

    /**
     * Only the first link in the body gets a card, and a body without links leaves the bubble
     * unchanged. The card is inserted as the bubble's second child, so the bubble must already
     * hold a view.
     */
    void bind(LinearLayout bubble, long messageId, String body, boolean outgoing) {
        List<WebLinks.Link> links = WebLinks.find(body);
        if (links.isEmpty()) return;
        Card card = new Card(messageId, links.get(0), outgoing);
        // Width is 260dp, capped at the screen width minus 104dp; a 360px-wide screen at density 1
        // gives min(260, 256) = 256 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Math.min(dp(260), activity.getResources().getDisplayMetrics().widthPixels - dp(104)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        bubble.addView(card, 1, params);
    }

    private void requestUpdate() {
        if (closed || scheduled) return;
        scheduled = true;
        // The 60 ms delay folds rapid scroll callbacks into one pass.
        ui.postDelayed(update, 60);
    }

    private void visibleCards() {
        scheduled = false;
        if (closed || !active) return;
        // Iterates a copy so the attached set may change while cards are processed.
        for (Card card : new ArrayList<>(attached)) {
            if (card.isShown() && card.getGlobalVisibleRect(new Rect())) {
                // An image cleared while the card was off screen is caught here, and the card is
                // marked unloaded so enqueue restores it, usually straight from the cache.
                if (card.picture.getVisibility() == View.VISIBLE && card.picture.getDrawable() == null) card.loaded = false;
                enqueue(card);
            } else {
                // Off-screen cards drop their bitmap; the cached Data still holds it for a later
                // pass.
                card.picture.setImageDrawable(null);
            }
        }
        pump();
    }

    private void enqueue(Card card) {
        // Skips a card that already has a result or is waiting on a lookup.
        if (card.loaded || card.loading) return;
        Data cached = cache.get(card.link.url());
        // A usable preview stays fresh for two hours, but a missing or unavailable one only for a
        // minute. An entry fetched 90 seconds ago is reused if available and fetched again if not.
        long cacheTtl = cached == null || !cached.available() ? 60_000 : 2 * 60 * 60_000;
        if (cached != null && SystemClock.elapsedRealtime() - cached.fetched() < cacheTtl) {
            card.apply(cached);
            return;
        }
        // Another card already waits on this URL, so this one joins that group instead of sending
        // a second request.
        List<Card> duplicate = pending.get(card.link.url());
        if (duplicate != null) {
            card.loading = true;
            duplicate.add(card);
            return;
        }
        // Cap the number of distinct preview lookups in flight or queued.
        if (pending.size() >= 32) return;
        // At the cap the card stays neither loading nor loaded, so a later pass retries it. Past
        // the cap it starts a new group and takes a queue place.
        card.loading = true;
        pending.put(card.link.url(), new ArrayList<>(List.of(card)));
        queued.add(card);
    }

    private void pump() {
        while (active && !closed && running < 2 && !queued.isEmpty()) {
            Card card = queued.removeFirst();
            // The dequeued card may have scrolled away or detached. A still-visible card from the
            // same URL group is used instead; if none is visible, the group is dropped and reset
            // so its cards can be queued again when seen.
            if (!card.isAttachedToWindow() || !card.isShown() || !card.getGlobalVisibleRect(new Rect())) {
                List<Card> group = pending.get(card.link.url());
                Card visible = group == null ? null : group.stream()
                        .filter(item -> item.isAttachedToWindow() && item.isShown() && item.getGlobalVisibleRect(new Rect()))
                        .findFirst().orElse(null);
                if (visible == null) {
                    pending.remove(card.link.url());
                    if (group != null) for (Card item : group) item.loading = false;
                    continue;
                }
                card = visible;
            }
            running++;
            String url = card.link.url();
            // The server is asked by message id, not by URL; a reply whose url differs from this
            // link is treated as empty.
            Map<String, String> query = Collections.singletonMap("id", Long.toString(card.messageId));
            api.get(endpoint, "link-preview", query, token, (json, status, error) -> {
                Data parsed;
                try {
                    // An error, a mismatched url or any parse exception ends as an empty,
                    // unavailable Data, which the cache keeps for one minute.
                    JSONObject value = error == null ? json.getJSONObject("preview") : new JSONObject();
                    if (!value.optString("url").equals(url)) value = new JSONObject();
                    String encoded = value.optString("thumbnail");
                    Bitmap image = null;
                    // A thumbnail with more than 64 KiB of base64 text is ignored without
                    // decoding.
                    if (!encoded.isEmpty() && encoded.length() <= 64 * 1024) {
                        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, only the size is read and no pixels are
                        // allocated.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                        // Check the decoded area before creating a bitmap.
                        if (bounds.outWidth > 0
                                && bounds.outHeight > 0
                                && (long) bounds.outWidth * bounds.outHeight <= 320L * 320L) {
                            // Here the area is at most 102,400 pixels: 320x320 passes, while
                            // 400x300 is 120,000 and leaves the image null.
                            bounds.inJustDecodeBounds = false;
                            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                        }
                    }
                    // Title and description are cut to 160 and 240 code points.
                    parsed = new Data(trim(value.optString("title"), 160), trim(value.optString("description"), 240),
                            image, value.optBoolean("available"), SystemClock.elapsedRealtime());
                } catch (Exception ignored) {
                    parsed = new Data("", "", null, false, SystemClock.elapsedRealtime());
                }
                Data result = parsed;
                // The result is handled on the main looper, where running, pending and the cache
                // are also changed everywhere else.
                ui.post(() -> {
                    // After close the result is discarded, since every map has already been
                    // cleared.
                    if (closed) return;
                    running--;
                    cache.put(url, result);
                    List<Card> group = pending.remove(url);
                    if (group != null) for (Card item : group) {
                        item.loading = false;
                        // A card that detached in the meantime stays unloaded and picks up the
                        // cached result when it is next visible.
                        if (item.isAttachedToWindow()) item.apply(result);
                    }
                    // A finished request frees a slot, so the next queued card can start.
                    pump();
                });
            });
        }
    }

    void resume() {
        if (closed) return;
        active = true;
        // Cards whose preview was unavailable are fetched again.
        for (Card card : attached) if (!card.available) card.loaded = false;
        // Runs a pass at once instead of waiting for the next layout or scroll event.
        visibleCards();
    }

    void pause() {
        active = false;
        ui.removeCallbacks(update);
        scheduled = false;
    }

    @Override
    public void close() {
        closed = true;
        pause();
        // Drops the posted update and any result handlers still queued, so none runs on cleared
        // state.
        ui.removeCallbacksAndMessages(null);
        // ViewTreeObserver throws if listeners are removed once it is no longer alive, so that is
        // checked first.
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(layout);
            observer.removeOnScrollChangedListener(scroll);
        }
        queued.clear();
        pending.clear();
        attached.clear();
        cache.evictAll();
    }

    /**
     * Counts code points so a surrogate pair is never split: a 170-code-point title keeps its
     * first 160, and "ab" with count 5 comes back whole.
     */
    private String trim(String value, int count) {
        int length = value.codePointCount(0, value.length());
        return value.substring(0, value.offsetByCodePoints(0, Math.min(length, count)));
    }
    /**
     * Converts dp to pixels; at density 2.75, dp(12) is 33.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * fetched is an elapsedRealtime stamp that enqueue compares against the cache lifetimes.
     */
    private record Data(String title, String description, Bitmap picture, boolean available,
                        long fetched) {}

    /**
     * A preview card. loading and loaded track its fetch, and available keeps the last result's
     * flag so resume can retry failed previews.
     */
    private final class Card extends LinearLayout {
        final long messageId;
        final WebLinks.Link link;
        final TextView title;
        final TextView description;
        final ImageView picture;
        boolean loading;
        boolean loaded;
        boolean available;

        Card(long messageId, WebLinks.Link link, boolean outgoing) {
            super(activity);
            this.messageId = messageId;
            this.link = link;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(12), dp(12), dp(12), dp(12));
            TalqTheme.Palette palette = TalqTheme.colors(activity);
            GradientDrawable shape = TalqTheme.surface(activity,
                    outgoing ? palette.outgoing() : palette.surface(), 18);
            shape.setStroke(dp(1), palette.border());
            setBackground(shape);
            setMinimumHeight(dp(64));
            int textColor = outgoing ? palette.onOutgoing() : palette.text();
            int mutedColor = outgoing ? palette.onOutgoing() : palette.muted();

            LinearLayout words = new LinearLayout(activity);
            words.setOrientation(VERTICAL);
            addView(words, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView domain = new TextView(activity);
            domain.setText(link.host());
            domain.setTextSize(11);
            domain.setTextColor(mutedColor);
            domain.setSingleLine();
            domain.setEllipsize(TextUtils.TruncateAt.END);
            words.addView(domain);
            title = new TextView(activity);
            // Until data arrives the title shows the host, or "YouTube" when WebLinks finds a
            // video id in the URL.
            title.setText(WebLinks.youtubeId(link.url()) == null ? link.host() : "YouTube");
            title.setTextSize(14);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(textColor);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            words.addView(title);
            description = new TextView(activity);
            description.setTextColor(mutedColor);
            description.setTextSize(12);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            // Description and image stay hidden until apply supplies them.
            description.setVisibility(GONE);
            words.addView(description);
            picture = new ImageView(activity);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.setBackground(TalqTheme.surface(activity, palette.surface(), 12));
            picture.setClipToOutline(true);
            picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            picture.setVisibility(GONE);
            LayoutParams cover = new LayoutParams(dp(72), dp(72));
            cover.leftMargin = dp(10);
            addView(picture, cover);
            setContentDescription("Open " + link.host());
            setOnClickListener(view -> LinkText.open(activity, link.url()));
        }

        void apply(Data data) {
            // Once loaded, enqueue skips the card until a pass or resume resets the flag.
            loaded = true;
            available = data.available();
            // An empty title from the server falls back to the same placeholder the constructor
            // sets.
            title.setText(data.title().isEmpty()
                    ? (WebLinks.youtubeId(link.url()) == null ? link.host() : "YouTube")
                    : data.title());
            description.setText(data.description());
            description.setVisibility(data.description().isEmpty() ? GONE : VISIBLE);
            if (data.picture() == null) {
                picture.setImageDrawable(null);
                picture.setVisibility(GONE);
            } else {
                picture.setImageBitmap(data.picture());
                picture.setVisibility(VISIBLE);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registering here and requesting an update lets a newly shown card load without
            // waiting for a scroll.
            attached.add(this);
            requestUpdate();
        }

        @Override
        protected void onDetachedFromWindow() {
            attached.remove(this);
            // The image is dropped on detach; if the card returns, a visibility pass restores it
            // from the cache.
            picture.setImageDrawable(null);
            super.onDetachedFromWindow();
        }
    }
}
