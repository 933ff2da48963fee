/*
 * The README's start command (stubs/host): TalqApplication from the manifest, then MainActivity
 * from the launcher intent, as Android would start them, against the stand-in server. It prints
 * each screen's text once it settles.
 */
package com.evvilor.client;

import android.app.Activity;

import com.evvilor.host.TalqRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TalqRunner.class)
public final class TalqStart {
    @Test public void start() {
        TalqDevice.boot();
        Activity screen = TalqDevice.launch();
        while (screen != null) {
            Activity shown = screen;
            TalqDevice.idle(() -> !TalqDevice.screen(shown).contains("Opening"), 10_000);
            TalqDevice.idle(500);
            System.out.println("== " + shown.getClass().getSimpleName() + " ==\n" + TalqDevice.screen(shown));
            screen = TalqDevice.follow(shown);
        }
    }
}
