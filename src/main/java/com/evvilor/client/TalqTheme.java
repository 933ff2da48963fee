/*
 * Reads two booleans from the shared preferences file, dark and motion, both defaulting to true.
 * From them it derives the window style, the palette and whether indicators animate. Helpers build
 * rounded shapes in palette colours. The settings dialog writes either choice synchronously and
 * recreates the activity, so every screen reads the new values.
 */
package com.evvilor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * The app's palette and motion choice, kept in the app's preferences. Every screen reads its
 * colours here, so a change applies once the activity is recreated.
 */
final class TalqTheme {
    /**
     * Colours are packed ARGB ints that drawables and paints use directly.
     */
    record Palette(int background, int surface, int text, int muted, int outgoing, int onOutgoing, int border) { }

    private static final Palette DARK = new Palette(0xFF101214, 0xFF20252B, 0xFFF5F6F7, 0xFFADB5BE,
            0xFFD7DDE3, 0xFF101214, 0xFF353B41);
    private static final Palette LIGHT = new Palette(0xFFF5F6F7, 0xFFFFFFFF, 0xFF101214, 0xFF5C6670,
            0xFF2B333B, 0xFFF5F6F7, 0xFFD2D9DE);

    private TalqTheme() { }

    /**
     * Uses the application context, so every caller reads the same file whatever context it holds.
     */
    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("talq", Context.MODE_PRIVATE);
    }

    static boolean dark(Context context) { return preferences(context).getBoolean("dark", true); }

    static boolean motion(Context context) { return preferences(context).getBoolean("motion", true); }

    static Palette colors(Context context) { return dark(context) ? DARK : LIGHT; }

    /** Must run before super.onCreate so the window takes the chosen theme. */
    static void apply(Activity activity) {
        // setTheme affects only views created after it, hence the required order.
        activity.setTheme(dark(activity) ? R.style.TalqTheme : R.style.TalqLightTheme);
    }

    static GradientDrawable surface(Context context, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The radius is given in dp and converted to pixels here.
        shape.setCornerRadius(AppControls.dp(context, radiusDp));
        return shape;
    }

    /** Own messages use the outgoing colour; incoming ones the surface with a border. */
    static GradientDrawable bubble(Context context, boolean own) {
        Palette palette = colors(context);
        GradientDrawable shape = surface(context, own ? palette.outgoing() : palette.surface(), 18);
        if (!own) shape.setStroke(AppControls.dp(context, 1), palette.border());
        return shape;
    }

    /** The "Appearance & motion" dialog. A change is stored and the activity recreated. */
    static void settings(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = AppControls.dp(activity, 20);
        content.setPadding(pad, pad, pad, 0);
        RadioGroup theme = new RadioGroup(activity);
        RadioButton dark = new RadioButton(activity), light = new RadioButton(activity);
        dark.setText("Dark"); dark.setId(View.generateViewId());
        light.setText("Light"); light.setId(View.generateViewId());
        theme.addView(dark); theme.addView(light);
        // The current choices are set before the listeners are attached, so setting them up stores
        // nothing and does not recreate the activity.
        theme.check(dark(activity) ? dark.getId() : light.getId());
        CheckBox motion = new CheckBox(activity);
        motion.setText("Motion (animated indicators and GIFs)");
        motion.setChecked(motion(activity));
        content.addView(theme); content.addView(motion);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Appearance & motion")
                .setView(content).setPositiveButton("Done", null).create();
        theme.setOnCheckedChangeListener((group, checked) -> {
            // commit stores the value synchronously before recreate rebuilds the screen, which
            // then reads it.
            preferences(activity).edit().putBoolean("dark", checked == dark.getId()).commit();
            // Dismissing first keeps the dialog from outliving the activity that recreate
            // replaces.
            dialog.dismiss(); activity.recreate();
        });
        motion.setOnCheckedChangeListener((button, checked) -> {
            preferences(activity).edit().putBoolean("motion", checked).commit();
            dialog.dismiss(); activity.recreate();
        });
        dialog.show();
    }
}
