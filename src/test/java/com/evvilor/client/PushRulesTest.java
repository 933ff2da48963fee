/*
 * Checks PushState's bookkeeping directly, then runs the two push workers against the test server,
 * setting TalqRunner.SERVER.outage to choose each outcome. run builds WorkerParameters by hand
 * with synchronous executors and calls doWork on its own thread while TalqDevice.idle keeps the
 * main looper turning. The worker test first sets up the state they start from: a session in
 * SecureStore expiring an hour ahead, the notification permission, and enabled push state at
 * version 5.
 */
package com.evvilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.evvilor.host.TalqRunner;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** PushState's rules, and what the push workers answer WorkManager for each server answer. */
public class PushRulesTest extends Screens {
    @Test public void recordTakesOnlyNewerValidEventsAndBoundNeedsTheSameSession() throws Exception {
        JSONObject state = new JSONObject();
        // record returns true only when it stores the event. A repeat of the same kind, name and
        // number is refused, a higher number is accepted, and a different kind with the same name
        // is counted separately.
        assertTrue(PushState.record(state, "message", "ann_1", 7));
        assertFalse("the same event twice", PushState.record(state, "message", "ann_1", 7));
        assertTrue(PushState.record(state, "message", "ann_1", 8));
        assertTrue("kinds are counted apart", PushState.record(state, "friend", "ann_1", 7));
        // A name containing '!', an unknown kind, or event number 0 is refused.
        assertFalse(PushState.record(state, "message", "Ann!", 9));
        assertFalse(PushState.record(state, "other", "ann_1", 9));
        assertFalse(PushState.record(state, "message", "bob", 0));
        assertTrue(PushState.record(state, "announcement", "a".repeat(43), 1));
        // Three earlier entries plus 520 new ones make 523, which is over the limit. The test
        // expects 512 kept and message:ann_1 gone, since its number 8 is among the lowest.
        for (int i = 0; i < 520; i++) PushState.record(state, "message", "user_" + i, 1000 + i);
        assertEquals(512, state.getJSONObject("notified").length());
        assertFalse("the lowest event is evicted first", state.getJSONObject("notified").has("message:ann_1"));

        String binding = "b".repeat(43);
        JSONObject session = new JSONObject().put("token", "t".repeat(43));
        // bound needs enabled set to true, the same bindingId, and a session whose token hashes to
        // sessionHash; each check below breaks one of these.
        JSONObject bound = new JSONObject().put("enabled", true).put("bindingId", binding).put("sessionHash", PushState.hash("t".repeat(43)));
        assertTrue(PushState.bound(bound, session, binding));
        assertFalse(PushState.bound(bound, new JSONObject().put("token", "u".repeat(43)), binding));
        assertFalse(PushState.bound(bound, session, "c".repeat(43)));
        // put changes bound itself, so the next check sets enabled back to true and leaves the
        // null session as the only difference.
        assertFalse(PushState.bound(bound.put("enabled", false), session, binding));
        assertFalse(PushState.bound(bound.put("enabled", true), null, binding));
    }

    /**
     * Builds the worker by reflection with the given attempt as its run attempt count and runs
     * doWork on a separate thread while the main looper keeps turning. It returns null if the
     * thread is still running after 20 seconds, or if construction or doWork threw, because that
     * exception is rethrown on the worker thread only. Only Worker subclasses fit the cast.
     */
    static ListenableWorker.Result run(Class<? extends ListenableWorker> type, Data input, int attempt) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, List.of(), new WorkerParameters.RuntimeExtras(),
                attempt, 0, Runnable::run, new WorkManagerTaskExecutor(Runnable::run), WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker[] worker = new ListenableWorker[1];
        ListenableWorker.Result[] result = new ListenableWorker.Result[1];
        Thread thread = new Thread(() -> {
            try {
                worker[0] = type.getConstructor(Context.class, WorkerParameters.class).newInstance(app, parameters);
                result[0] = ((androidx.work.Worker) worker[0]).doWork();
            } catch (Exception e) { throw new IllegalStateException(e); }
        });
        thread.start();
        TalqDevice.idle(() -> !thread.isAlive(), 20_000);
        return result[0];
    }

    @Test public void workersSucceedRetryOrFailByTheServersAnswer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Peer me = new Peer(fresh("worker"));
        new SecureStore(app).write("session", new JSONObject().put("server", new Endpoint(Endpoint.DEFAULT).address())
                .put("username", me.name).put("token", me.token).put("expiresAt", Instant.now().plusSeconds(3600).toString()).toString());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushState.edit(app, state -> { PushState.put(state, "enabled", true); PushState.put(state, "version", 5); });
        Data five = new Data.Builder().putLong("version", 5).build();

        // With outage set to 1, attempt 0 gives retry and leaves an error message in the push
        // state. At attempt 5 the same setup gives failure, and with no outage set the call
        // succeeds.
        TalqRunner.SERVER.outage = 1;
        assertEquals(ListenableWorker.Result.retry(), run(PushRegisterWorker.class, five, 0));
        assertFalse(PushState.read(app).getString("error").isEmpty());
        TalqRunner.SERVER.outage = 1;
        assertEquals(ListenableWorker.Result.failure(), run(PushRegisterWorker.class, five, 5));
        assertEquals(ListenableWorker.Result.success(), run(PushRegisterWorker.class, five, 0));
        // A successful registration stores a 43-character bindingId, which the receive worker is
        // given below.
        String binding = PushState.read(app).getString("bindingId");
        assertEquals(43, binding.length());
        // The stored version drops to 3, so the request below carries a version older than the one
        // already registered.
        PushState.edit(app, state -> PushState.put(state, "version", 3));
        assertEquals("an older version is refused with 409 and not retried",
                ListenableWorker.Result.success(), run(PushRegisterWorker.class, new Data.Builder().putLong("version", 3).build(), 0));

        Data receive = new Data.Builder().putString("binding", binding).build();
        TalqRunner.SERVER.outage = 1;
        // The receive worker follows the same pattern as registration: retry on an outage at
        // attempt 0, failure at attempt 5, success otherwise.
        assertEquals(ListenableWorker.Result.retry(), run(PushReceiveWorker.class, receive, 0));
        TalqRunner.SERVER.outage = 1;
        assertEquals(ListenableWorker.Result.failure(), run(PushReceiveWorker.class, receive, 5));
        assertEquals(ListenableWorker.Result.success(), run(PushReceiveWorker.class, receive, 0));
        assertEquals("an unbound binding ends without a call", ListenableWorker.Result.success(),
                run(PushReceiveWorker.class, new Data.Builder().putString("binding", "x".repeat(43)).build(), 0));
    }
}
