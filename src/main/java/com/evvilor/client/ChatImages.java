/*
 * Shows chat image attachments inline as views that fetch their bytes over HTTP only while they
 * are on screen and the host is active. It also reads and type-checks images the user picks.
 * Scroll and layout callbacks, window attach, retry taps and finished decodes all call
 * requestUpdate. That schedules updateVisibility, which starts or stops animation, fetches missing
 * images and releases off-screen ones. Fetches go through load and complete, which share a byte
 * cache and a map of waiting callbacks. Decoding runs on a single background thread, and results
 * return to the main thread. Nothing loads until resume sets active; close is final.
 */
package com.evvilor.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/** Inline chat image previews with visibility-driven loading and GIF animation. */
final class ChatImages implements AutoCloseable {
    /**
     * Limit applied by read to both picked files and downloaded responses.
     */
    static final int MAX_BYTES = 5 * 1024 * 1024;

    private final Activity activity;
    private final TalqApi api;
    private final Endpoint endpoint;
    private final String token;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    /**
     * Holds encoded bytes, not decoded drawables, keyed by image id and sized by byte count, so up
     * to 16 MiB of files stay cached; decoding runs again on each fetch.
     */
    private final LruCache<Long, byte[]> cache = new LruCache<>(16 * 1024 * 1024) {
        @Override protected int sizeOf(Long id, byte[] bytes) { return bytes.length; }
    };
    /**
     * Callbacks waiting on one in-flight request per id; filled on the main thread and drained on
     * the HTTP callback thread, so every access locks the map.
     */
    private final Map<Long, List<Loaded>> pending = new HashMap<>();
    /**
     * Written from both the main thread and HTTP callback threads; close cancels whatever is still
     * here.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    private final Set<InlineImage> attached = new LinkedHashSet<>();
    /**
     * Views currently holding a drawable, oldest decode first; fetch moves a view to the end, and
     * trimDecoded releases from the front.
     */
    private final Set<InlineImage> decoded = new LinkedHashSet<>();
    /**
     * Both listeners only schedule an update, so a burst of scroll events collapses into one
     * visibility pass.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::requestUpdate;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::requestUpdate;
    private final ViewTreeObserver observer;
    private final Runnable update = this::updateVisibility;
    /**
     * Volatile because the executor, the HTTP callbacks and posted lambdas check it off the main
     * thread.
     */
    private volatile boolean closed;
    private boolean active;
    private boolean updateScheduled;

    ChatImages(Activity activity, TalqApi api, Endpoint endpoint, String token) {
        this.activity = activity;
        this.api = api;
        this.endpoint = endpoint;
        this.token = token;
        // Kept so close can remove the same listeners from the same observer.
        observer = activity.getWindow().getDecorView().getViewTreeObserver();
        observer.addOnScrollChangedListener(scrollListener);
        observer.addOnGlobalLayoutListener(layoutListener);
    }

    /** Reads from the content resolver away from the main thread and verifies the real image signature. */
    void prepare(Uri uri, Prepared result) {
        files.execute(() -> {
            byte[] bytes = null;
            String contentType = null;
            String problem = null;
            try (InputStream source = activity.getContentResolver().openInputStream(uri)) {
                bytes = read(source);
                contentType = mime(bytes);
                if (contentType == null) throw new IOException("Choose a JPG, PNG or GIF image");
            } catch (Exception failed) {
                // The messages thrown by read and by the type check reach the user as is; the
                // fallback covers exceptions without a message.
                problem = failed.getMessage() != null ? failed.getMessage()
                        : "Could not open this image. Choose it again.";
            }
            final byte[] readyBytes = bytes;
            final String readyType = contentType;
            final String readyProblem = problem;
            // Exactly one callback per call, on the main thread, and none after close; problem is
            // non-null on failure, and bytes may still be set when only the type check failed.
            ui.post(() -> { if (!closed) result.done(readyBytes, readyType, readyProblem); });
        });
    }

    /**
     * A null stream from the content resolver, an empty stream, or a running total past MAX_BYTES
     * all fail; the size is checked before writing, so at most 5 MiB is ever buffered.
     */
    static byte[] read(InputStream input) throws IOException {
        if (input == null) throw new IOException("Could not open image");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            if (output.size() + length > MAX_BYTES) throw new IOException("Choose an image up to 5 MB");
            output.write(buffer, 0, length);
        }
        if (output.size() == 0) throw new IOException("This image is empty");
        return output.toByteArray();
    }

    /**
     * Sniffs the leading signature: JPEG starts FF D8 FF, PNG has its 8-byte signature, GIF is
     * GIF87a or GIF89a; anything else returns null.
     */
    static String mime(byte[] bytes) {
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
                && (bytes[2] & 0xff) == 0xff) return "image/jpeg";
        if (bytes.length >= 8 && Arrays.equals(Arrays.copyOf(bytes, 8),
                new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'})) return "image/png";
        return bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == '8' && (bytes[4] == '7' || bytes[4] == '9') && bytes[5] == 'a'
                ? "image/gif" : null;
    }

    /**
     * Width is screen width minus 104dp, clamped to 120..260dp; at density 1 a 360px screen gives
     * 256px and a 200px screen gives 120px. Loading starts later, once the view is attached and
     * seen.
     */
    void bind(LinearLayout parent, long id, String mime) {
        int width = Math.min(dp(260), Math.max(dp(120), activity.getResources().getDisplayMetrics()
                .widthPixels - dp(104)));
        InlineImage image = new InlineImage(id, mime);
        parent.addView(image, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * At most one update is queued, and it runs 40 ms after the first request.
     */
    private void requestUpdate() {
        if (!closed && !updateScheduled) {
            updateScheduled = true;
            ui.postDelayed(update, 40);
        }
    }

    private void updateVisibility() {
        updateScheduled = false;
        if (closed) return;
        // Iterates a copy because fetch and release can run callbacks that change view state
        // during the pass.
        for (InlineImage image : new ArrayList<>(attached)) {
            // While paused, listeners still schedule passes; with active false every view stops
            // animating, and nothing is fetched or released.
            boolean now = active && image.isShown() && image.getGlobalVisibleRect(new Rect());
            image.visible = now;
            if (now) {
                // A failed view waits for a tap to clear failed before it is fetched again.
                if (image.getDrawable() == null && !image.loading && !image.failed) image.fetch();
                image.play(true);
            } else {
                image.play(false);
                // Off-screen GIFs drop their decoded frames.
                if (active && image.mime.equals("image/gif")) image.release();
            }
        }
        trimDecoded();
    }

    /** Releases off-screen decoded images while more than eight are held. */
    private void trimDecoded() {
        // Visible views are skipped, so more than eight can stay decoded when that many are on
        // screen; with ten decoded and the two oldest off-screen, both are released, leaving
        // eight.
        for (InlineImage image : new ArrayList<>(decoded)) {
            if (decoded.size() <= 8) break;
            if (!image.visible) image.release();
        }
    }

    void resume() {
        if (closed) return;
        // Drops any queued pass and runs one now, so images appear without waiting for a scroll.
        ui.removeCallbacks(update);
        updateScheduled = false;
        active = true;
        updateVisibility();
    }

    void pause() {
        active = false;
        ui.removeCallbacks(update);
        updateScheduled = false;
        // Drawables are kept, so resuming restarts animation without refetching.
        for (InlineImage image : attached) image.play(false);
    }

    @Override public void close() {
        if (closed) return;
        // Pausing first stops animations while the views still hold their drawables.
        pause();
        closed = true;
        // Also removes already posted results and pending updates; any that slip through check
        // closed.
        ui.removeCallbacksAndMessages(null);
        if (observer.isAlive()) {
            observer.removeOnScrollChangedListener(scrollListener);
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
        for (InlineImage image : new ArrayList<>(attached)) image.release();
        attached.clear();
        for (Call call : calls) call.cancel();
        // Interrupts queued reads and decodes; their later posts are dropped because closed is
        // set.
        files.shutdownNow();
        cache.evictAll();
    }

    /**
     * Returns a drawable with its longest side about 720px or less, so a large photo does not fill
     * memory.
     */
    private Drawable decode(byte[] bytes, String mime) throws IOException {
        if (Build.VERSION.SDK_INT >= 28) {
            Drawable drawable = ImageDecoder.decodeDrawable(
                    ImageDecoder.createSource(ByteBuffer.wrap(bytes)), (decoder, info, source) -> {
                        // Decodes into ordinary memory rather than hardware bitmaps.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        int longest = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                        // Sample size is the ceiling of longest/720: a 2000px side gives
                        // (2000+719)/720 = 3, so about 667px.
                        if (longest > 720) decoder.setTargetSampleSize((longest + 719) / 720);
                    });
            if (drawable instanceof AnimatedImageDrawable)
                ((AnimatedImageDrawable) drawable).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            return drawable;
        }
        // GIFs on older releases skip downsampling and are drawn at full size by MovieDrawable.
        if (mime.equals("image/gif")) return new MovieDrawable(bytes);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass reads only the dimensions into bounds without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles until both sides fit: 2000x1500 goes 1, 2, 4, ending at 500x375. If the bounds
        // pass fails, the sizes are not positive, the loop is skipped and the null bitmap below
        // throws.
        while (bounds.outWidth / options.inSampleSize > 720
                || bounds.outHeight / options.inSampleSize > 720) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IOException("Cannot decode image");
        return new BitmapDrawable(activity.getResources(), bitmap);
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A cache hit answers at once on the calling thread; otherwise later callers for the same id
     * join the first caller's waiter list instead of sending another request.
     */
    private void load(long id, Loaded result) {
        if (closed) return;
        byte[] cached = cache.get(id);
        if (cached != null) {
            result.done(cached, null);
            return;
        }
        synchronized (pending) {
            List<Loaded> waiters = pending.get(id);
            if (waiters != null) {
                waiters.add(result);
                return;
            }
            pending.put(id, new ArrayList<>(List.of(result)));
        }
        Request request = new Request.Builder()
                .url(endpoint.route("images").newBuilder().addQueryParameter("id", Long.toString(id)).build())
                .header("Authorization", "Bearer " + token).build();
        Call call = api.client.newCall(request);
        calls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException ignored) {
                complete(call, id, null, "Could not load image. Tap to retry.");
            }

            @Override public void onResponse(Call call, Response response) {
                String error = null;
                byte[] bytes = null;
                try (Response ignored = response) {
                    // Any failure, including a bad status, is mapped to the one message in the
                    // catch below.
                    if (!response.isSuccessful() || response.body() == null) throw new IOException();
                    bytes = read(response.body().byteStream());
                    String mime = mime(bytes);
                    // The sniffed type must equal the Content-Type header exactly; PNG bytes
                    // served as image/jpeg are rejected.
                    if (mime == null || !mime.equals(response.header("Content-Type"))) throw new IOException();
                } catch (Exception ignored) {
                    error = "Image unavailable. Check your connection or sign in again.";
                }
                complete(call, id, error == null ? bytes : null, error);
            }
        });
    }

    /**
     * Runs on the HTTP callback thread; removing the waiters under the lock means a load after
     * this point hits the cache or starts a fresh request.
     */
    private void complete(Call call, long id, byte[] bytes, String error) {
        calls.remove(call);
        if (bytes != null && !closed) cache.put(id, bytes);
        List<Loaded> waiters;
        synchronized (pending) {
            waiters = pending.remove(id);
        }
        // All waiters get the same byte array, on the main thread.
        if (waiters != null) ui.post(() -> { if (!closed) for (Loaded waiter : waiters) waiter.done(bytes, error); });
    }

    private interface Loaded { void done(byte[] bytes, String error); }

    interface Prepared { void done(byte[] bytes, String mime, String error); }

    /**
     * An image view that draws its own placeholder text and tracks its fetch state.
     */
    private final class InlineImage extends ImageView {
        final long id;
        final String mime;
        final Paint placeholder = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean loading;
        boolean failed;
        boolean visible;
        /**
         * Bumped by release; a fetch result whose captured value no longer matches is dropped.
         */
        int generation;
        /**
         * Kept after release, so a released view keeps its measured height while it reloads.
         */
        int intrinsicWidth;
        int intrinsicHeight;

        InlineImage(long id, String mime) {
            super(activity);
            this.id = id;
            this.mime = mime;
            setScaleType(ScaleType.FIT_CENTER);
            setContentDescription(mime.equals("image/gif") ? "GIF" : "Photo");
            TalqUi.roundMedia(this, 20);
            placeholder.setColor(TalqTheme.colors(activity).muted());
            placeholder.setTextSize(getResources().getDisplayMetrics().scaledDensity * 13);
            placeholder.setTextAlign(Paint.Align.CENTER);
            if (Build.VERSION.SDK_INT < 28 && mime.equals("image/gif"))
                setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached.add(this);
            requestUpdate();
        }

        @Override protected void onDetachedFromWindow() {
            attached.remove(this);
            // Frees the drawable and invalidates in-flight results, so a removed view holds no
            // pixels.
            release();
            super.onDetachedFromWindow();
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = resolveSize(dp(240), widthSpec);
            // Height follows the image aspect, clamped to 64..360dp, using long math to avoid
            // overflow; a 520px-wide view showing 720x480 gets 346px. Before any decode it is
            // 160dp.
            int height = intrinsicWidth > 0
                    ? Math.min(dp(360), Math.max(dp(64), (int) ((long) width * intrinsicHeight / intrinsicWidth)))
                    : dp(160);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(resolveSize(height, heightSpec), MeasureSpec.EXACTLY));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getDrawable() == null) {
                String text = failed ? "Tap to retry" : "Loading...";
                canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, placeholder);
            }
        }

        void fetch() {
            loading = true;
            int requestGeneration = generation;
            // The generation is checked twice, after download and after decode, since a release
            // may happen during either step.
            load(id, (bytes, error) -> {
                if (closed || generation != requestGeneration || !isAttachedToWindow()) return;
                if (error != null) {
                    fail();
                    return;
                }
                // The decode runs on the single background thread, so the main thread only
                // installs the result.
                files.execute(() -> {
                    try {
                        Drawable drawable = decode(bytes, mime);
                        ui.post(() -> {
                            if (closed || generation != requestGeneration || !isAttachedToWindow()) return;
                            loading = false;
                            failed = false;
                            intrinsicWidth = drawable.getIntrinsicWidth();
                            intrinsicHeight = drawable.getIntrinsicHeight();
                            setImageDrawable(drawable);
                            setOnClickListener(null);
                            setClickable(false);
                            // Moving the view to the end marks it as the newest decode for
                            // trimming.
                            decoded.remove(this);
                            decoded.add(this);
                            // A GIF that finished loading while off-screen or paused stays
                            // stopped.
                            play(active && visible);
                            // The new size can change layout and what is visible, so visibility is
                            // checked again.
                            requestUpdate();
                        });
                    } catch (Exception ignored) {
                        ui.post(() -> { if (!closed && generation == requestGeneration) fail(); });
                    }
                });
            });
        }

        void fail() {
            loading = false;
            failed = true;
            // The tap only clears failed; the next visibility pass refetches if the view is still
            // on screen.
            setOnClickListener(view -> {
                failed = false;
                requestUpdate();
                invalidate();
            });
            invalidate();
        }

        void play(boolean now) {
            Drawable drawable = getDrawable();
            if (!(drawable instanceof Animatable)) return;
            Animatable animatable = (Animatable) drawable;
            // Animation runs only while on screen and TalqTheme.motion allows it; otherwise a
            // running animation is stopped.
            if (now && TalqTheme.motion(activity) && !animatable.isRunning()) animatable.start();
            else if ((!now || !TalqTheme.motion(activity)) && animatable.isRunning()) animatable.stop();
        }

        void release() {
            // The generation changes only when there was a load or drawable to drop.
            if (loading || getDrawable() != null) {
                generation++;
                loading = false;
                play(false);
                setImageDrawable(null);
            }
            decoded.remove(this);
        }
    }

    /** GIF renderer for devices without ImageDecoder; reports its animated state. */
    private static final class MovieDrawable extends Drawable implements Animatable {
        final Movie movie;
        boolean running;
        long started;
        long elapsed;
        /**
         * Redraws about every 16 ms while running and stops rescheduling once stop clears running.
         */
        final Runnable tick = new Runnable() {
            @Override public void run() {
                invalidateSelf();
                if (running) scheduleSelf(this, SystemClock.uptimeMillis() + 16);
            }
        };

        MovieDrawable(byte[] bytes) throws IOException {
            movie = Movie.decodeByteArray(bytes, 0, bytes.length);
            if (movie == null) throw new IOException("Cannot decode GIF");
        }

        @Override public void draw(Canvas canvas) {
            int duration = movie.duration();
            // Frame time wraps at the GIF duration, with 1000 ms when it reports none; 2500 ms
            // elapsed on a 1000 ms GIF shows the frame at 500 ms.
            int time = (int) ((running ? SystemClock.uptimeMillis() - started : elapsed)
                    % (duration <= 0 ? 1000 : duration));
            movie.setTime(time);
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Stretches the GIF to the view-assigned bounds.
            canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
            movie.draw(canvas, 0, 0);
            canvas.restore();
        }

        @Override public void start() {
            if (!running) {
                running = true;
                // Backdates the start by the time already played, so playback resumes where stop
                // left it.
                started = SystemClock.uptimeMillis() - elapsed;
                scheduleSelf(tick, SystemClock.uptimeMillis());
                invalidateSelf();
            }
        }

        @Override public void stop() {
            if (running) {
                elapsed = SystemClock.uptimeMillis() - started;
                running = false;
                unscheduleSelf(tick);
            }
        }

        @Override public boolean isRunning() { return running; }
        /**
         * Alpha and color filters are ignored by this drawable.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return movie.width(); }
        @Override public int getIntrinsicHeight() { return movie.height(); }
    }
}
