/*
 * The device's part of a run (stubs/host), inside Robolectric's sandbox: it installs the
 * providers that the manifest declares (Robolectric does not), starts activities the way the
 * launcher and Android's activity manager would, lets the main looper and its clock run, and
 * reads what a screen shows.
 */
package com.evvilor.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class TalqDevice {
    private TalqDevice() { }

    private static final java.util.Map<Activity, ActivityController<? extends Activity>> RUNNING = new java.util.WeakHashMap<>();

    /**
     * What Android does for the app's process before its first activity: a validated Wi-Fi
     * network, and the manifest's providers. WorkManager's and androidx.startup's singletons
     * outlive a test in Robolectric's sandbox, so they are cleared first, as a new process would.
     */
    public static void boot() {
        try {
            Class<?> workManager = Class.forName("androidx.work.impl.WorkManagerImpl");
            for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) clear(workManager, name);
            clear(androidx.startup.AppInitializer.class, "sInstance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evvilor.client.androidx-startup");
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field singleton = type.getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Answers the activity's last permission request as the user would. */
    public static void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Firebase's part: hands a data message to the app's messaging service. */
    public static void deliver(java.util.Map<String, String> data) {
        // Firebase calls onMessageReceived on a background thread; here it runs on the caller's
        // thread, on a service created for this one message and never destroyed.
        Robolectric.buildService(TalqMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
    }

    /** The user leaves: the activity is paused, stopped and destroyed, as when its task is closed. */
    public static void close(Activity activity) {
        RUNNING.remove(activity).pause().stop().destroy();
    }

    /** Starts MainActivity from the launcher intent. */
    public static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvilor.client");
        return start(launcher);
    }

    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
            RUNNING.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** Starts the activity that this one asked for, or returns null when it asked for none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** The activity on screen now, such as the one Android made when another recreated itself. */
    public static Activity resumed() {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        return null;
    }

    /** Runs the main looper, its clock moving with real time, until done or the timeout. */
    public static boolean idle(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            draw();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return false; }
        }
    }

    private static final java.util.Map<View, Long> SCROLLED = new java.util.WeakHashMap<>();

    /**
     * Draws a frame of each window on screen, as the display would: scrolls and animations advance
     * in draw(), and a frame after a scroll tells the window's scroll listeners.
     */
    static void draw() {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            View window = activity.getWindow().getDecorView();
            if (activity.isFinishing() || window.getWidth() == 0) continue;
            android.graphics.Picture frame = new android.graphics.Picture();
            window.draw(frame.beginRecording(window.getWidth(), window.getHeight()));
            frame.endRecording();
            long scroll = scroll(window);
            if (!Long.valueOf(scroll).equals(SCROLLED.put(window, scroll))) scrolled(window.getViewTreeObserver());
        }
    }

    /** What ViewRootImpl does after a frame with a scroll; its method is hidden from apps. */
    private static void scrolled(android.view.ViewTreeObserver observer) {
        try {
            java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
            dispatch.setAccessible(true);
            dispatch.invoke(observer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long scroll(View view) {
        long sum = view.getScrollY() * 31L + view.getScrollX();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sum = sum * 17 + scroll(((ViewGroup) view).getChildAt(i));
        return sum;
    }

    public static void idle(long millis) { idle(() -> false, millis); }

    /** The texts shown in the activity's window, top to bottom, one a line. */
    public static String screen(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    /** The texts of the newest dialog that is showing, or "" without one. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) found.add(text.getText().toString());
            else if (text.getHint() != null) found.add(text.getHint().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        }
        return found;
    }
}
