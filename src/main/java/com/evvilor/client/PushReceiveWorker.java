/*
 * Runs in the background to fetch pending push notices for one binding and publish them as
 * notifications. It returns success without any request when the binding is missing, the user is
 * signed out, the app permission is off, or the binding does not match stored state. It then pages
 * through push/pending with the session token, publishing each notice and announcement and
 * acknowledging published announcements. 401, 403 and 404 end the work quietly; other failures
 * retry until the attempt limit.
 */
package com.evvilor.client;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class PushReceiveWorker extends Worker {
    public PushReceiveWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
    @Override public Result doWork() {
        Context context = getApplicationContext();
        String binding = getInputData().getString("binding");
        try {
            JSONObject state = PushState.read(context);
            JSONObject session = PushState.session(context);
            if (binding == null || PushManager.signedOut
                    || !PushManager.appPermission(context) || !PushState.bound(state, session, binding)) {
                return Result.success();
            }
            // The first cursor is the largest long, so any valid nextBefore is smaller than it.
            long before = Long.MAX_VALUE;
            // Pending notices are fetched in at most five pages, each one before
            // the cursor returned by the previous page.
            for (int page = 0; page < 5 && !isStopped(); page++) {
                var body = DiscoveryApi.object(
                        "installationId", state.getString("installationId"),
                        "bindingId", binding,
                        "beforeEventId", before);
                try (var response = PushManager.http.newCall(new Request.Builder()
                        .url(new Endpoint(Endpoint.DEFAULT).route("push/pending"))
                        .header("Authorization", "Bearer " + session.getString("token"))
                        .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                        .build()).execute()) {
                    // Authentication or missing-binding responses end with success so the work is
                    // not retried.
                    if (response.code() == 401 || response.code() == 403 || response.code() == 404) return Result.success();
                    if (!response.isSuccessful() || response.body() == null) return retryLater();
                    JSONObject value = PushManager.json(response);
                    var notices = value.optJSONArray("notices");
                    // A response without a notices array fails permanently rather than retrying.
                    if (notices == null) return Result.failure();
                    for (int i = 0; i < notices.length() && !isStopped(); i++) {
                        var notice = notices.optJSONObject(i);
                        if (notice != null) PushManager.publish(context, binding, notice);
                    }
                    // Each published announcement is acknowledged; a failed
                    // acknowledgement makes the work retry later.
                    var announcements = value.optJSONArray("announcements");
                    if (announcements != null) for (int i = 0;
                                                    i < announcements.length() && !isStopped(); i++) {
                        var notice = announcements.optJSONObject(i);
                        // Announcements that are missing or not published are skipped and not
                        // acknowledged.
                        if (notice == null || !PushManager.publishAnnouncement(context, binding, notice)) continue;
                        var ack = DiscoveryApi.object("installationId", state.getString("installationId"),
                                "bindingId", binding, "reference", notice.optString("reference"));
                        try (var done = PushManager.http.newCall(new Request.Builder()
                                .url(new Endpoint(Endpoint.DEFAULT).route("push/announcements/ack"))
                                .header("Authorization", "Bearer " + session.getString("token"))
                                .post(RequestBody.create(ack.toString(), MediaType.get("application/json")))
                                .build()).execute()) {
                            if (!done.isSuccessful()) return retryLater();
                        }
                    }
                    var next = value.optLong("nextBefore");
                    // The cursor must stay positive and strictly decrease, for example from the
                    // largest long to 900 and then 500; a repeated or larger value ends the loop.
                    if (next <= 0 || next >= before) return Result.success();
                    before = next;
                }
            }
            return Result.success();
        } catch (Exception e) {
            return retryLater();
        }
    }
    /**
     * Attempt counts 0 through 4 retry; from count 5 the work fails.
     */
    private Result retryLater() {
        return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
    }
}
