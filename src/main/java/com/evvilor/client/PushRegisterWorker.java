/*
 * Background WorkManager job that registers this device's Firebase messaging token with the
 * server's push/devices route and saves the returned binding in PushState. It checks the stored
 * state, the session and the permissions before fetching the token. It then posts the token with
 * the installation id and the requested version. Before saving, it checks everything again under
 * PushState.LOCK, so a sign-out, a disable or a version bump that happened during the network call
 * throws the result away. Temporary failures go through retryLater, which records a user-visible
 * error and retries for a fixed number of attempts.
 */
package com.evvilor.client;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class PushRegisterWorker extends Worker {
    public PushRegisterWorker(@NonNull Context context, @NonNull WorkerParameters parameters) { super(context, parameters); }
    @NonNull @Override public Result doWork() {
        Context context = getApplicationContext();
        // A job enqueued without a version gets -1, and it only goes on if the stored version is
        // also -1.
        long requestedVersion = getInputData().getLong("version", -1);
        try {
            JSONObject state = PushState.read(context), session = PushState.session(context);
            // Success here ends the job quietly because the request no longer applies: the job was
            // stopped, the user signed out, push is disabled, a newer version was requested, there
            // is no valid session, or permission is missing. Retrying would not change any of
            // these.
            if (isStopped() || PushManager.signedOut || !state.optBoolean("enabled") || state.optLong("version") != requestedVersion
                    || session == null || !PushManager.appPermission(context)) return Result.success();
            // Blocks this worker thread for up to 20 seconds. A timeout or a failed task throws,
            // and the outer catch turns that into a retry.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
            if (isStopped()) return Result.success();
            // announcements is true only when the stored preference is on and the announcement
            // permission check passes.
            JSONObject payload = DiscoveryApi.object("installationId", state.getString("installationId"), "fcmToken", token,
                    "version", requestedVersion, "announcementVersion", 1, "announcements", state.optBoolean("announcements")
                    && PushManager.announcementPermission(context));
            Request request = new Request.Builder().url(new Endpoint(Endpoint.DEFAULT).route("push/devices"))
                    .header("Authorization", "Bearer " + session.getString("token"))
                    .post(RequestBody.create(payload.toString(), MediaType.get("application/json"))).build();
            try (Response response = PushManager.http.newCall(request).execute()) {
                // 401 and 409 are treated as final answers, so the job ends without a retry and
                // without recording an error.
                if (response.code() == 401 || response.code() == 409) return Result.success();
                if (!response.isSuccessful() || response.body() == null) return retryLater(context);
                JSONObject result = PushManager.json(response);
                String bindingId = result.optString("bindingId");
                // A valid binding id is exactly 43 URL-safe base64 characters, which is the length
                // of a 32-byte value encoded without padding. Anything else counts as a bad
                // response and is retried.
                if (!bindingId.matches("[A-Za-z0-9_-]{43}")) return retryLater(context);
                // State and session are read again under the lock, so this check and the edit
                // below are atomic against other PushState.edit callers. Java monitors are
                // reentrant, so edit can take LOCK again inside this block. Comparing tokens makes
                // sure the binding is saved only for the session that made the request.
                synchronized (PushState.LOCK) {
                    JSONObject current = PushState.read(context), activeSession = PushState.session(context);
                    if (isStopped() || PushManager.signedOut || !current.optBoolean("enabled") || current.optLong("version") != requestedVersion
                            || activeSession == null || !activeSession.optString("token").equals(session.optString("token")))
                        return Result.success();
                    PushState.edit(context, editable -> {
                        // A changed binding id clears the notified map and the announcement inbox,
                        // so entries recorded under an older binding are not carried over.
                        if (!bindingId.equals(editable.optString("bindingId"))) {
                            PushState.put(editable, "notified", new JSONObject());
                            PushState.put(editable, "announcementInbox", new JSONObject());
                        }
                        PushState.put(editable, "bindingId", bindingId);
                        try {
                            // Only a hash of the token is stored, and PushState.bound later
                            // compares it to confirm that the binding belongs to the current
                            // session.
                            PushState.put(editable, "sessionHash", PushState.hash(session.optString("token")));
                        } catch (Exception exception) {
                            // The Consumer lambda cannot throw the checked exception from hash, so
                            // it is wrapped. edit passes it on, and the outer catch turns it into
                            // a retry.
                            throw new IllegalStateException();
                        }
                        PushState.put(editable, "error", "");
                    });
                }
                return Result.success();
            }
        } catch (Exception ignored) { return retryLater(context); }
    }

    private Result retryLater(Context context) {
        // A failure to write the message is swallowed so that the retry decision below still
        // happens.
        try { PushState.edit(context, state -> PushState.put(state, "error", "Notifications are waiting for the server connection. Open TALQ to retry.")); }
        catch (Exception ignored) { }
        // getRunAttemptCount starts at 0, so runs with counts 0 to 4 ask for a retry, and the
        // sixth run (count 5) fails for good.
        return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
    }
}
