/*
 * Turns each push into a background fetch. A valid binding becomes the input of one
 * PushReceiveWorker run that waits for a network connection, and a token refresh reschedules push
 * registration.
 */
package com.evvilor.client;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives Firebase data messages. A message only names a binding: PushReceiveWorker fetches
 * what is pending for it, so nothing private travels through Firebase.
 */
public final class TalqMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        String binding = message.getData().get("binding");
        // A message without a binding of exactly 43 letters, digits, underscores or hyphens is
        // dropped, and nothing is scheduled.
        if (binding == null || !binding.matches("[A-Za-z0-9_-]{43}")) return;
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PushReceiveWorker.class)
                .setInputData(new Data.Builder().putString("binding", binding).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // One fetch per binding at a time; a message that arrives meanwhile queues the next one.
        WorkManager.getInstance(this).enqueueUniqueWork("talq-receive-" + binding, ExistingWorkPolicy.APPEND_OR_REPLACE, work);
    }

    /** A new token must reach the server, so registration runs again. */
    @Override public void onNewToken(String token) { PushManager.scheduleRegistration(this); }
}
