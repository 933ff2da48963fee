/*
 * Starts push handling once per process when the application is created.
 */
package com.evvilor.client;

import android.app.Application;

public final class TalqApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        PushManager.initialize(this);
    }
}
