/*
 * Stand-in for Firebase Messaging's service (stubs/firebase): without Google's servers nothing
 * delivers messages, so the run's host creates the app's subclass and hands it a RemoteMessage
 * as Firebase would. It keeps only the members TALQ overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase's class, this one handles no intents, so nothing here calls these methods.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) { }

    public void onNewToken(String token) { }

    @Override public final IBinder onBind(Intent intent) { return null; }
}
