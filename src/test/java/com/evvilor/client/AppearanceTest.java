/*
 * Drives the real screens through sign-up, the You tab and the appearance dialog, then reads the
 * page's background colour and the theme's window background to confirm that the Light choice and
 * the motion switch reach every activity. Each choice recreates the activity, so every step
 * fetches the resumed activity again instead of reusing the old reference. The last part finishes
 * the activity and launches the app again, showing the choice carries over to the sign-in screen
 * and to the screen it hands over to.
 */
package com.evvilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;

/** The appearance and motion choices apply to every screen and survive a new start. */
public class AppearanceTest extends Screens {
    /**
     * Reads the background colour of the first view under the content frame, stepping one level
     * into a ScrollView so scrolling screens report their inner page; the cast fails if that
     * background is not a ColorDrawable.
     */
    static int background(Activity activity) {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View page = content instanceof android.widget.ScrollView ? ((ViewGroup) content).getChildAt(0) : content;
        return ((ColorDrawable) page.getBackground()).getColor();
    }

    /**
     * Depth-first search that returns the first Indicator in child order, or null when the tree
     * holds none.
     */
    static TalqUi.Indicator indicator(View root) {
        if (root instanceof TalqUi.Indicator) return (TalqUi.Indicator) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TalqUi.Indicator found = indicator(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void lightThemeAndMotionOffApplyToEveryScreenAndLast() {
        String name = fresh("painter");
        Activity chats = signUp(name, true);
        assertEquals(0xFF101214, background(chats));
        tap(chats, "You");
        tap(chats, "Appearance & motion");
        find(dialog().getWindow().getDecorView(), RadioButton.class, "Light").performClick();
        TalqDevice.idle(300);
        // Applying the theme recreates the activity, so the resumed activity must be a new
        // instance.
        Activity light = TalqDevice.resumed();
        assertNotSame(chats, light);
        assertEquals(0xFFF5F6F7, background(light));
        TypedValue window = new TypedValue();
        // With resolveRefs true, data holds the final colour value, which ties the window theme to
        // the same colour as the page.
        assertTrue(light.getTheme().resolveAttribute(android.R.attr.windowBackground, window, true));
        assertEquals("the window's theme is light too", 0xFFF5F6F7, window.data);
        assertTrue(waitFor(light, "Connected"));

        tap(light, "You");
        tap(light, "Appearance & motion");
        find(dialog().getWindow().getDecorView(), CheckBox.class, "Motion (animated indicators and GIFs)").performClick();
        TalqDevice.idle(300);
        Activity still = TalqDevice.resumed();
        TalqUi.Indicator bell = indicator(still.getWindow().getDecorView());
        // LOADING is the state that would animate, so animating() staying false shows that motion
        // is off on the new activity.
        bell.setState(TalqUi.State.LOADING);
        assertFalse(bell.animating());
        assertFalse(TalqTheme.motion(still));

        still.finish();
        Activity form = TalqDevice.launch();
        assertEquals("the sign-in screen follows it too", 0xFFF5F6F7, background(form));
        // Waits up to ten seconds for the sign-in screen to finish itself, then follow picks up
        // the activity it handed over to.
        TalqDevice.idle(() -> form.isFinishing(), 10_000);
        Activity again = TalqDevice.follow(form);
        assertEquals("the choice survives a new start", 0xFFF5F6F7, background(again));
    }
}
