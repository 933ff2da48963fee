/*
 * Manages push notifications. It creates three Android notification channels, tracks whether the
 * user has opted in, schedules device registration in the background, and turns incoming message,
 * friend-request and announcement notices into Android alerts. Stored push state lives in
 * PushState and is read and edited on one background thread. The volatile flags foreground,
 * foregroundPeer, signedOut and locallyDisabled carry lifecycle and opt-out decisions to the
 * publish paths. Activities report their lifecycle through started, stopped and opened, so alerts
 * for the chat on screen are suppressed. Publishing, and the clearing done by sign-out or
 * disabling, both hold PushState.LOCK, and the publish methods recheck the flags just before
 * posting.
 */
package com.evvilor.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Coordinates Firebase messaging, device registration and one Android
 * notification tag per peer/kind. Notification text never shows the sender or
 * the message body.
 */
final class PushManager {
    /**
     * WorkManager tag put on every registration request, so setEnabled and signOut can cancel all
     * queued registration work in one call.
     */
    static final String TAG = "talq-push";
    static final String CHANNEL = "talq.messages";
    static final String BING_CHANNEL = "talq.messages.bing";
    static final String ANNOUNCEMENTS = "talq.updates";
    /**
     * Request code passed to requestPermissions when asking for POST_NOTIFICATIONS on Android 13
     * and later.
     */
    static final int REQUEST = 6202;
    /**
     * Shared HTTP client that refuses both plain and TLS redirects and bounds each call: 5 s to
     * connect, 10 s between reads, 15 s for the whole call.
     */
    static final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * A single daemon thread runs state reads and edits one at a time, in submission order. A task
     * queued from inside another task (scheduleRegistration called from setEnabled, for example)
     * only starts after the current task finishes.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "talq-push-state"); t.setDaemon(true); return t;
    });
    /**
     * The started activity and the chat it shows. publish reads both to skip message alerts for
     * the conversation that is already on screen.
     */
    private static volatile Activity foreground;
    private static volatile String foregroundPeer;
    /**
     * Set synchronously by signOut and cleared by started. publish and publishAnnouncement drop
     * work while it is true.
     */
    static volatile boolean signedOut;
    /**
     * Mirrors the negation of the stored "enabled" flag, so the publish paths can drop alerts
     * without reading storage. A missing flag reads as false, which makes this true.
     */
    private static volatile boolean locallyDisabled;

    /**
     * Picks the channel with the custom sound when the "bing" preference is on. Otherwise it picks
     * the default message channel.
     */
    static String messageChannel(Context c) {
        return TalqTheme.preferences(c).getBoolean("bing", false)
                ? BING_CHANNEL : CHANNEL;
    }

    static boolean configured(Context c) {
        return c.getResources().getBoolean(R.bool.talq_push_configured);
    }

    /**
     * Before API 33 there is no runtime POST_NOTIFICATIONS permission, so only the app-wide
     * notification switch is checked there.
     */
    static boolean appPermission(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        return manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * A channel that does not exist yet counts as allowed, because initialize creates every
     * channel at IMPORTANCE_HIGH. Only a channel the user set to IMPORTANCE_NONE blocks it.
     */
    static boolean permission(Context c) {
        NotificationChannel channel = c.getSystemService(NotificationManager.class)
                .getNotificationChannel(messageChannel(c));
        return appPermission(c) && (channel == null || channel.getImportance()
                != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Uses the same rule as permission, but for the announcement channel, so announcements and
     * messages can be blocked separately.
     */
    static boolean announcementPermission(Context c) {
        NotificationChannel channel = c.getSystemService(NotificationManager.class)
                .getNotificationChannel(ANNOUNCEMENTS);
        return appPermission(c) && (channel == null || channel.getImportance()
                != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Must run before anything posts, because Notification.Builder names these channel ids. The
     * trailing background task applies the stored opt-out to locallyDisabled and to Firebase
     * auto-init.
     */
    static void initialize(Context c) {
        // Priority and sound are fixed once Android creates a channel, so the
        // TALQ-Bing sound gets a separate message channel.
        NotificationChannel defaultChannel = new NotificationChannel(
                CHANNEL, "Messages and friend requests",
                NotificationManager.IMPORTANCE_HIGH);
        defaultChannel.setDescription(
                "Private TALQ message and friend-request alerts");
        defaultChannel.setLockscreenVisibility(
                Notification.VISIBILITY_PRIVATE);
        ensureChannel(c, defaultChannel);

        NotificationChannel bingChannel = new NotificationChannel(BING_CHANNEL,
                "Messages — TALQ-Bing", NotificationManager.IMPORTANCE_HIGH);
        bingChannel.setDescription(
                "Optional TALQ-Bing sound for messages and friend requests");
        bingChannel.setLockscreenVisibility(
                Notification.VISIBILITY_PRIVATE);
        bingChannel.setSound(Uri.parse(
                "android.resource://" + c.getPackageName() + "/raw/talq_bing"),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        ensureChannel(c, bingChannel);

        NotificationChannel updates = new NotificationChannel(ANNOUNCEMENTS,
                "TALQ service announcements",
                NotificationManager.IMPORTANCE_HIGH);
        updates.setDescription("Optional TALQ updates and service notices");
        updates.setLockscreenVisibility(
                Notification.VISIBILITY_PRIVATE);
        ensureChannel(c, updates);
        if (configured(c)) io.execute(() -> {
            try {
                JSONObject state = PushState.read(c);
                // optBoolean returns false when "enabled" was never stored, so a fresh install
                // starts disabled and Firebase auto-init stays off until the user opts in.
                locallyDisabled = !state.optBoolean("enabled");
                FirebaseMessaging.getInstance().setAutoInitEnabled(!locallyDisabled);
            } catch (Exception ignored) {}
        });
    }

    private static void ensureChannel(Context c, NotificationChannel next) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        // Only create missing channels; existing ones keep the user's choices.
        if (manager.getNotificationChannel(next.getId()) == null) {
            manager.createNotificationChannel(next);
        }
    }

    /**
     * Records the visible activity and clears signedOut, so a new session can publish again, then
     * tries to register the device.
     */
    static void started(Activity a, String peer) {
        foreground = a;
        foregroundPeer = peer;
        signedOut = false;
        scheduleRegistration(a);
    }

    /**
     * The identity check keeps a late stop of an older activity from clearing the state that a
     * newer activity already registered.
     */
    static void stopped(Activity a) {
        if (foreground == a) { foreground = null; foregroundPeer = null; }
    }

    /**
     * Switching chats updates the suppressed peer. Any message alert already shown for that peer
     * is cancelled, using the tag built from the stored binding.
     */
    static void opened(Activity a, String peer) {
        if (foreground == a) foregroundPeer = peer;
        Context c = a.getApplicationContext();
        io.execute(() -> {
            try {
                JSONObject state = PushState.read(c);
                String binding = state.optString("bindingId");
                if (!binding.isEmpty() && peer != null)
                    c.getSystemService(NotificationManager.class)
                            .cancel(tag(binding, "message", peer), 1);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Queues registration only when the user opted in, a remembered session exists and Android
     * allows notifications. Each call bumps "version", and REPLACE on the unique name
     * "talq-register-push" discards any pending request. The worker therefore receives the newest
     * version, for example 4 after a stored 3. Retries back off exponentially from 30 s and wait
     * for a network connection.
     */
    static void scheduleRegistration(Context c) {
        Context app = c.getApplicationContext();
        if (!configured(app)) return;
        io.execute(() -> {
            try {
                // Checked on the io thread as well, because signOut may have run between the call
                // and the task starting.
                if (signedOut) return;
                JSONObject current = PushState.read(app);
                if (!current.optBoolean("enabled") || PushState.session(app) == null
                        || !appPermission(app)) return;
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                // Bump the registration version and hand it to the worker.
                JSONObject state = PushState.edit(app, editable -> PushState.put(editable, "version",
                        editable.optLong("version") + 1L));
                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(
                        PushRegisterWorker.class)
                        .setInputData(new Data.Builder()
                                .putLong("version", state.optLong("version")).build())
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30,
                                TimeUnit.SECONDS)
                        .addTag(TAG).build();
                WorkManager.getInstance(app).enqueueUniqueWork("talq-register-push",
                        ExistingWorkPolicy.REPLACE, work);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Shows the opt-in prompt at most once per activity preferences. The flag is saved before the
     * dialog appears, so "Not now" or dismissing it also counts as offered.
     */
    static void offer(Activity a) {
        if (!configured(a)) return;
        if (a.getPreferences(Activity.MODE_PRIVATE).getBoolean("push.offered", false))
            return;
        a.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("push.offered", true).apply();
        new AlertDialog.Builder(a).setTitle("Stay connected")
                .setMessage("Get TALQ message and friend-request notifications when the app is closed. Alerts keep message text private.")
                .setNegativeButton("Not now", null)
                .setPositiveButton("Enable notifications", (d, w) -> enable(a)).show();
    }

    /**
     * Stores enabled first, then deals with the permission. On API 33 and later, the first attempt
     * asks with the system prompt. If the user was asked before and Android reports that no
     * rationale should be shown, the system prompt will no longer appear, so app settings open
     * instead. On older versions, app settings open only when notifications are switched off
     * there.
     */
    private static void enable(Activity a) {
        if (!configured(a)) {
            toast(a, "Notifications need the updated Firebase app configuration.");
            return;
        }
        setEnabled(a, true);
        if (Build.VERSION.SDK_INT >= 33 && a.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            boolean asked = a.getPreferences(Activity.MODE_PRIVATE)
                    .getBoolean("push.permissionAsked", false);
            a.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putBoolean("push.permissionAsked", true).apply();
            if (asked && !a.shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS)) systemSettings(a);
            else a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST);
        } else if (!appPermission(a)) systemSettings(a);
    }

    /**
     * Settles the opt-in once the permission answer arrives. A denial also clears the stored flag,
     * so the app does not stay "enabled" without permission.
     */
    static void permissionResult(Activity a) {
        if (appPermission(a)) setEnabled(a, true);
        else {
            setEnabled(a, false);
            toast(a, "Notifications are off. You can enable them from Your profile later.");
        }
    }

    /**
     * locallyDisabled changes at once, so publish starts dropping alerts before the stored state
     * catches up.
     */
    private static void setEnabled(Context c, boolean enabled) {
        Context app = c.getApplicationContext();
        locallyDisabled = !enabled;
        if (!enabled) {
            // Clear shown alerts under the publish lock, then cancel pending
            // registration work.
            synchronized (PushState.LOCK) {
                app.getSystemService(NotificationManager.class).cancelAll();
            }
            WorkManager.getInstance(app).cancelAllWorkByTag(TAG);
        }
        io.execute(() -> {
            try {
                // The old state and session are read before the edit so that installationId and
                // the session token are still available for the server-side delete below.
                JSONObject old = PushState.read(app);
                JSONObject session = PushState.session(app);
                PushState.edit(app, editable -> {
                    PushState.put(editable, "enabled", enabled);
                    if (!enabled) {
                        // Disabling clears the binding and bumps "version", so a registration
                        // request scheduled earlier carries an older version than the stored one.
                        PushState.put(editable, "bindingId", "");
                        PushState.put(editable, "version", editable.optLong("version") + 1L);
                    }
                });
                if (configured(app)) {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);
                    // Deleting the Firebase token means a later re-enable gets a new token.
                    if (!enabled) FirebaseMessaging.getInstance().deleteToken();
                }
                // Re-enabling goes through the same checks as scheduleRegistration. Disabling asks
                // the server to forget this installation, and any result of that DELETE is
                // ignored.
                if (enabled) scheduleRegistration(app);
                else if (session != null) new DiscoveryApi(new TalqApi(),
                        new Endpoint(Endpoint.DEFAULT), session.optString("token"))
                        .send("push/devices", "DELETE", DiscoveryApi.object(
                                "installationId", old.optString("installationId")),
                                (v, code, e) -> {});
            } catch (Exception ignored) {}
        });
    }

    /**
     * The flag is set before taking the lock, so a publish that is already inside the lock sees it
     * at its final recheck and skips posting. Clearing "notified" and "announcementInbox" also
     * forgets which receipts were recorded and which announcements are stored.
     */
    static void signOut(Context c) {
        // Close the publish gate first, then clear shown alerts and pending
        // work before wiping the stored binding.
        signedOut = true;
        Context app = c.getApplicationContext();
        synchronized (PushState.LOCK) {
            app.getSystemService(NotificationManager.class).cancelAll();
        }
        WorkManager.getInstance(app).cancelAllWorkByTag(TAG);
        io.execute(() -> {
            try { PushState.edit(app, editable -> {
                PushState.put(editable, "bindingId", "");
                PushState.put(editable, "sessionHash", "");
                PushState.put(editable, "version", editable.optLong("version") + 1L);
                PushState.put(editable, "notified", new JSONObject());
                PushState.put(editable, "announcementInbox", new JSONObject());
            }); } catch (Exception ignored) {}
        });
    }

    /**
     * Reads storage on the io thread, then builds the dialog on the UI thread. The activity may
     * have finished in between, which is why isFinishing and isDestroyed are checked.
     */
    static void settings(Activity a) {
        Context c = a.getApplicationContext();
        io.execute(() -> {
            try {
                JSONObject state = PushState.read(c);
                boolean remembered = PushState.session(c) != null;
                a.runOnUiThread(() -> {
                    if (a.isFinishing() || a.isDestroyed()) return;
                    String status;
                    // The first failing condition sets the status, so the most basic problem is
                    // shown. For example, with configuration, session, permission and opt-in all
                    // present but no binding yet, the status reads "Connecting notifications to
                    // TALQ…".
                    if (!configured(a)) status = "Firebase configuration is not installed in this app.";
                    else if (!remembered) status = "Keep me signed in is required for notifications when TALQ is closed.";
                    else if (!appPermission(a)) status = "Android notifications are off.";
                    else if (!state.optBoolean("enabled")) status = "TALQ notifications are off.";
                    else if (state.optString("bindingId").isEmpty()) status = "Connecting notifications to TALQ…";
                    else status = permission(a) ? "Messages and friend requests are enabled."
                            : "The message channel is muted in Android. Service announcements are controlled separately.";
                    // Any stored "error" text is appended beneath the status.
                    if (!state.optString("error").isEmpty()) status += "\n\n" + state.optString("error");
                    LinearLayout content = new LinearLayout(a);
                    content.setOrientation(LinearLayout.VERTICAL);
                    // Converts 20 dp to pixels. At density 2.0 this gives 40 px of padding on the
                    // left, top and right.
                    int pad = Math.round(a.getResources().getDisplayMetrics().density * 20);
                    content.setPadding(pad, pad, pad, 0);
                    TextView body = new TextView(a);
                    body.setText(status + "\n\nMessage text stays private. You can mute individual chats from their contact options.");
                    body.setTextSize(15);
                    content.addView(body);
                    CheckBox announcements = new CheckBox(a);
                    announcements.setText("Allow TALQ service announcements");
                    announcements.setChecked(state.optBoolean("announcements"));
                    // Announcements are sent only through a registered session, so the box cannot
                    // be used without Firebase configuration and a remembered session.
                    announcements.setEnabled(configured(a) && remembered);
                    // Give the checkbox row an accessible touch height.
                    announcements.setMinHeight(Math.round(a.getResources()
                            .getDisplayMetrics().density * 56));
                    content.addView(announcements);
                    announcements.setOnCheckedChangeListener((button, checked) ->
                            announcements(a, checked));
                    CheckBox bing = new CheckBox(a);
                    bing.setText("Use TALQ-Bing for message alerts");
                    bing.setChecked(TalqTheme.preferences(a)
                            .getBoolean("bing", false));
                    bing.setMinHeight(AppControls.dp(a, 48));
                    content.addView(bing);
                    bing.setOnCheckedChangeListener((button, checked) -> {
                        TalqTheme.preferences(a).edit()
                                .putBoolean("bing", checked).apply();
                        // Changing the sound switches which channel messageChannel returns, and
                        // registration is queued again afterwards.
                        scheduleRegistration(a);
                    });
                    TextView bingLabel = new TextView(a);
                    bingLabel.setText("Optional sound; Android volume, Do Not Disturb and "
                            + "channel settings still apply.");
                    content.addView(bingLabel);
                    TextView banner = new TextView(a);
                    banner.setText("Pop-up banners\n" + categoryStatus(a, messageChannel(a)) + "\n"
                            + categoryStatus(a, ANNOUNCEMENTS) + "\n\nAndroid controls pop-ups, sound "
                            + "and Do Not Disturb. Enable Pop on screen / Show as pop-up in the "
                            + "category settings. Existing choices are preserved.");
                    banner.setTextSize(14);
                    banner.setPadding(0, AppControls.dp(a, 16), 0, AppControls.dp(a, 10));
                    content.addView(banner);
                    Button messageBanner = AppControls.button(a, "Message banner settings", false);
                    Button updateBanner = AppControls.button(a, "Service banner settings", false);
                    content.addView(messageBanner);
                    content.addView(updateBanner);
                    ScrollView scroll = new ScrollView(a); scroll.addView(content);
                    // The button label comes from the state read when the dialog opened. The click
                    // handler checks appPermission again at click time, but against that same
                    // stored state.
                    AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Notifications")
                            .setView(scroll)
                            .setPositiveButton(state.optBoolean("enabled") && appPermission(a) ? "Turn off" : "Enable",
                                    (d, w) -> {
                                        if (state.optBoolean("enabled") && appPermission(a))
                                            setEnabled(a, false); else enable(a);
                                    })
                            .setNeutralButton("Android settings", (d, w) -> systemSettings(a))
                            .setNegativeButton("Close", null).create();
                    // The dialog is dismissed before the system channel screen opens.
                    messageBanner.setOnClickListener(v -> {
                        dialog.dismiss(); channelSettings(a, messageChannel(a));
                    });
                    updateBanner.setOnClickListener(v -> {
                        dialog.dismiss(); channelSettings(a, ANNOUNCEMENTS);
                    });
                    dialog.show();
                });
            } catch (Exception e) { a.runOnUiThread(() -> toast(a, "Could not open notification settings. Please retry.")); }
        });
    }

    /**
     * Reads the server-side mute flag for one peer and offers to flip it. After a successful mute,
     * the peer's visible alerts are cancelled, while unmuting leaves them alone.
     */
    static void conversation(Activity a, TalqApi api, Endpoint endpoint, String token, String peer) {
        api.get(endpoint, "push/preferences", Collections.singletonMap("username", peer), token,
                (body, code, error) -> a.runOnUiThread(() -> {
                    if (a.isFinishing() || a.isDestroyed()) return;
                    if (error != null) { toast(a, error); return; }
                    boolean muted = body.optBoolean("muted");
                    new AlertDialog.Builder(a).setTitle("Notifications from " + peer)
                            .setMessage(muted ? "Notifications are muted on your devices." : "Messages and friend requests can notify your devices.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton(muted ? "Unmute" : "Mute", (d, w) -> api.request(endpoint,
                                    "push/preferences", DiscoveryApi.object("username", peer, "muted", !muted),
                                    token, (value, status, err) -> a.runOnUiThread(() -> {
                                        toast(a, err == null ? muted ? "Notifications unmuted" : "Notifications muted" : err);
                                        // Because muted holds the value from before the change,
                                        // false here means the peer has just been muted.
                                        if (err == null && !muted) cancelPeer(a, peer);
                                    })))
                            .show();
                }));
    }

    /**
     * Both message and friend alerts for the peer are cancelled. Each uses notification id 1 and a
     * tag built from the current binding.
     */
    private static void cancelPeer(Context c, String peer) {
        Context app = c.getApplicationContext();
        io.execute(() -> {
            try {
                String binding = PushState.read(app).optString("bindingId");
                for (String kind : new String[]{"message", "friend"})
                    app.getSystemService(NotificationManager.class)
                            .cancel(tag(binding, kind, peer), 1);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Each alert has id 1, so the tag alone separates them. For example, binding "b7", kind
     * "friend" and peer "sam_1" give "talq.b7.friend.sam_1". A new notice with the same tag
     * replaces the alert already shown, so each peer has at most one alert per kind.
     */
    static String tag(String binding, String kind, String peer) {
        return "talq." + binding + "." + kind + "." + peer;
    }

    /** Records the receipt, then posts a single neutral peer-scoped Android alert. */
    static void publish(Context c, String binding, JSONObject notice) throws Exception {
        // Holding the lock keeps publication and the sign-out/disable clearing
        // mutually exclusive.
        synchronized (PushState.LOCK) {
        JSONObject state = PushState.read(c);
        JSONObject session = PushState.session(c);
        // Dropped when signed out, disabled, the message channel is blocked, or PushState.bound
        // rejects binding for the stored state and session.
        if (signedOut || locallyDisabled || !permission(c)
                || !PushState.bound(state, session, binding)) return;
        // Notices are validated before anything is recorded. kind must be "message" or "friend",
        // username must be 3 to 32 lowercase letters, digits or underscores, and eventId must be
        // positive.
        String kind = notice.optString("kind");
        String peer = notice.optString("username");
        long event = notice.optLong("eventId");
        if (!Set.of("message", "friend").contains(kind)
                || !peer.matches("[a-z0-9_]{3,32}") || event <= 0) return;
        // Only message alerts for the open chat are skipped. Friend requests from that peer still
        // notify.
        if (foreground != null && kind.equals("message") && peer.equals(foregroundPeer)) return;
        // When record returns false, nothing is posted or saved.
        if (!PushState.record(state, kind, peer, event)) return;
        Notification alert = notification(c, binding, kind, peer);
        // signOut and setEnabled change these flags without holding the lock, so they are checked
        // again right before posting.
        if (signedOut || locallyDisabled) return;
        c.getSystemService(NotificationManager.class).notify(tag(binding, kind, peer), 1, alert);
        // The state read under the lock is persisted after posting.
        new SecureStore(c).write("push.state", state.toString());
        }
    }

    /**
     * Builds a generic alert whose text names neither the sender nor the content. The tap intent's
     * data URI includes binding, kind and peer, so each tag gets its own PendingIntent, even
     * though the request code is always 0. Friend alerts only alert once when replaced, while a
     * new message alerts again.
     */
    static Notification notification(Context c, String binding, String kind, String peer) {
        Intent intent = new Intent(c, MainActivity.class)
                .setAction("com.evvilor.client.NOTIFICATION")
                .setData(Uri.parse("talq://notification/" + binding + "/" + kind + "/" + peer))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("pushPeer", peer).putExtra("pushKind", kind)
                .putExtra("pushBinding", binding);
        PendingIntent action = PendingIntent.getActivity(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(c, messageChannel(c))
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("TALQ")
                .setContentText(kind.equals("friend") ? "You have a new friend request"
                        : "You have a new message")
                .setCategory(kind.equals("friend")
                        ? Notification.CATEGORY_SOCIAL : Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setColor(0xffadb5be)
                .setOnlyAlertOnce(!kind.equals("message")).setAutoCancel(true)
                .setContentIntent(action).build();
    }

    /**
     * Reads the whole body as UTF-8 JSON, with a cap of 128 KiB. For example, 32 full 4096-byte
     * reads reach exactly 131072 bytes and are accepted, but one more byte throws. A missing body
     * throws too.
     */
    static JSONObject json(Response response) throws Exception {
        if (response.body() == null) throw new IllegalStateException();
        InputStream in = response.body().byteStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int length;
        while ((length = in.read(buffer)) != -1) {
            if (bytes.size() + length > 128 * 1024) throw new IllegalStateException();
            bytes.write(buffer, 0, length);
        }
        return new JSONObject(bytes.toString(
                StandardCharsets.UTF_8.name()));
    }

    /**
     * Accepts only a positive id, 43-character publicId and reference strings drawn from letters,
     * digits, "_" and "-", a non-blank title of at most 80 code points, a non-blank body of at
     * most 240 code points, and an action of "open" or "update". Counting code points means a
     * character outside the Basic Multilingual Plane (one written as two UTF-16 units) counts as
     * one.
     */
    static boolean validAnnouncement(JSONObject announcement) {
        String title = announcement.optString("title"), body = announcement.optString("body");
        long id = announcement.optLong("id");
        return id > 0 && announcement.optString("publicId").matches("[A-Za-z0-9_-]{43}")
                && announcement.optString("reference").matches("[A-Za-z0-9_-]{43}")
                && !title.isBlank() && title.codePointCount(0, title.length()) <= 80
                && !body.isBlank() && body.codePointCount(0, body.length()) <= 240
                && Set.of("open", "update").contains(announcement.optString("action"));
    }

    /**
     * Returns false when the announcement is dropped. It returns true when the announcement is
     * posted, or when record reports it was already handled, so a duplicate delivery still counts
     * as processed.
     */
    static boolean publishAnnouncement(Context c, String binding, JSONObject announcement)
            throws Exception {
        synchronized (PushState.LOCK) {
            JSONObject state = PushState.read(c);
            JSONObject session = PushState.session(c);
            if (signedOut || locallyDisabled || !PushState.bound(state, session, binding)
                    || !validAnnouncement(announcement)) return false;
            boolean test = announcement.optBoolean("test");
            // Test announcements only need the message channel; ordinary ones
            // need the announcement setting and channel.
            if (!(test ? permission(c)
                    : state.optBoolean("announcements") && announcementPermission(c)))
                return false;
            String id = announcement.optString("publicId");
            if (!PushState.record(state, "announcement", id, announcement.optLong("id"))) return true;
            // The inbox holds the full announcement, keyed by publicId, so openAnnouncement can
            // show it later without going to the network.
            JSONObject box = state.optJSONObject("announcementInbox");
            if (box == null) { box = new JSONObject(); state.put("announcementInbox", box); }
            box.put(id, announcement);
            // Caps the inbox at 20 by removing the entry with the smallest id. For example, with
            // ids 1 to 21 stored, id 1 goes. An incoming announcement whose id is the smallest is
            // evicted straight away, but it is still posted.
            if (box.length() > 20) {
                String old = null; long oldest = Long.MAX_VALUE;
                for (Iterator<String> it = box.keys(); it.hasNext();) {
                    String key = it.next(); if (box.getJSONObject(key).optLong("id") < oldest)
                        { old = key; oldest = box.getJSONObject(key).optLong("id"); }
                }
                if (old != null) box.remove(old);
            }
            // The flags are checked again before posting, because sign-out or disabling can change
            // them without holding the lock.
            if (signedOut || locallyDisabled) return false;
            c.getSystemService(NotificationManager.class).notify(
                    tag(binding, "announcement", id), 1, announcementNotification(c, binding, announcement));
            new SecureStore(c).write("push.state", state.toString());
            return true;
        }
    }

    /**
     * Test announcements use the message channel, which matches the permission that
     * publishAnnouncement checked for them. The publicId in the data URI gives each announcement
     * its own PendingIntent.
     */
    static Notification announcementNotification(Context c, String binding, JSONObject announcement) {
        String id = announcement.optString("publicId");
        Intent intent = new Intent(c, MainActivity.class)
                .setAction("com.evvilor.client.NOTIFICATION")
                .setData(Uri.parse("talq://announcement/" + binding + "/" + id))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("pushKind", "announcement").putExtra("pushAnnouncement", id)
                .putExtra("pushBinding", binding);
        PendingIntent action = PendingIntent.getActivity(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(c,
                announcement.optBoolean("test") ? messageChannel(c) : ANNOUNCEMENTS)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(announcement.optString("title"))
                .setContentText(announcement.optString("body"))
                .setStyle(new Notification.BigTextStyle().bigText(announcement.optString("body")))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_STATUS).setAutoCancel(true)
                .setOnlyAlertOnce(true).setContentIntent(action).build();
    }

    /**
     * Nothing happens if the stored binding is no longer accepted for the current session. An id
     * missing from the inbox shows a "no longer available" toast. "update" announcements open an
     * external page instead of the dialog.
     */
    static void openAnnouncement(Activity a, String id) {
        Context c = a.getApplicationContext();
        io.execute(() -> {
            try {
                JSONObject state = PushState.read(c), session = PushState.session(c);
                if (!PushState.bound(state, session, state.optString("bindingId"))) return;
                JSONObject announcement = state.optJSONObject("announcementInbox") == null ? null
                        : state.optJSONObject("announcementInbox").optJSONObject(id);
                a.runOnUiThread(() -> {
                    if (a.isFinishing() || a.isDestroyed()) return;
                    if (announcement == null) { toast(a, "This announcement is no longer available."); return; }
                    if (announcement.optString("action").equals("update")) { LinkText.open(a, "https://service.example/talq/"); return; }
                    new AlertDialog.Builder(a).setTitle(announcement.optString("title"))
                            .setMessage(announcement.optString("body"))
                            .setPositiveButton("Close", null).show();
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Saves the preference, then queues registration again. Turning announcements off also cancels
     * every shown alert whose tag starts with the current binding's announcement prefix, leaving
     * message and friend alerts alone.
     */
    private static void announcements(Context c, boolean enabled) {
        Context app = c.getApplicationContext();
        io.execute(() -> {
            try {
                PushState.edit(app, p -> PushState.put(p, "announcements", enabled));
                scheduleRegistration(app);
                if (!enabled) {
                    String binding = PushState.read(app).optString("bindingId");
                    for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications())
                        if (shown.getTag() != null && shown.getTag().startsWith("talq." + binding + ".announcement."))
                            app.getSystemService(NotificationManager.class)
                                    .cancel(shown.getTag(), shown.getId());
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * A channel that does not exist yet is reported as high priority, matching how initialize
     * creates it. For example, a channel the user set to IMPORTANCE_DEFAULT is reported as
     * "normal/silent priority".
     */
    static String categoryStatus(Context c, String id) {
        NotificationChannel channel = c.getSystemService(NotificationManager.class)
                .getNotificationChannel(id);
        int importance = channel == null ? NotificationManager.IMPORTANCE_HIGH
                : channel.getImportance();
        String label = id.equals(ANNOUNCEMENTS) ? "Service announcements" : "Messages";
        return label + ": " + (importance == NotificationManager.IMPORTANCE_NONE
                ? "muted in Android"
                : importance >= NotificationManager.IMPORTANCE_HIGH
                ? "high priority (eligible for banners)"
                : "normal/silent priority; open category settings for banners");
    }

    /**
     * Only the three channel ids declared here are accepted. If no channel settings screen exists
     * on the device, the app-wide notification settings open instead.
     */
    static void channelSettings(Activity a, String id) {
        if (!Set.of(CHANNEL, BING_CHANNEL, ANNOUNCEMENTS).contains(id))
            throw new IllegalArgumentException("Unknown TALQ notification category");
        try {
            a.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, id));
        } catch (ActivityNotFoundException e) {
            systemSettings(a);
        }
    }

    /**
     * Opens the app's notification settings page. No ActivityNotFoundException handling is done
     * here.
     */
    private static void systemSettings(Activity a) {
        a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
    }

    /**
     * Shows a long toast and is used for every user-facing error and status message in this class.
     */
    private static void toast(Context c, String value) {
        Toast.makeText(c, value, Toast.LENGTH_LONG).show();
    }
}
