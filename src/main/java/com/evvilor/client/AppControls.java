/*
 * Builds styled Buttons in code. button sets text color, sizing and padding, then wraps a state
 * list of faces in a ripple. Each face comes from surface, which reads the palette and dark flag
 * from TalqTheme and stacks a rounded face over a dark shadow. dp turns the dp values into rounded
 * pixel sizes.
 */
package com.evvilor.client;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

final class AppControls {
  private AppControls() {}

  static Button button(Context context, String text, boolean primary) {
    Button b = new Button(context);
    b.setText(text);
    b.setAllCaps(false);
    b.setTextSize(14);
    b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    TalqTheme.Palette p = TalqTheme.colors(context);
    // Disabled text uses the muted color. The empty state set matches any other state, so it must
    // stay second.
    b.setTextColor(new ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
        new int[] {p.muted(), primary ? p.onOutgoing() : p.text()}));

    // StateListDrawable uses the first state that matches, so the disabled check comes before
    // pressed and the empty default comes last. A disabled surface ignores primary.
    StateListDrawable face = new StateListDrawable();
    face.addState(new int[] {-android.R.attr.state_enabled}, surface(context, false, false, true));
    face.addState(new int[] {android.R.attr.state_pressed}, surface(context, primary, true, false));
    face.addState(new int[] {}, surface(context, primary, false, false));
    GradientDrawable mask = new GradientDrawable();
    mask.setColor(Color.WHITE);
    mask.setCornerRadius(dp(context, 18));
    b.setBackgroundTintList(null);
    // Ripples are faint black on primary buttons and faint white on others. The mask keeps the
    // ripple inside the 18 dp rounded shape.
    b.setBackground(new RippleDrawable(
        ColorStateList.valueOf(primary ? 0x18000000 : 0x24FFFFFF), face, mask));
    b.setStateListAnimator(null);
    b.setElevation(dp(context, 2));
    b.setMinHeight(dp(context, 50));
    b.setMinimumHeight(dp(context, 50));
    b.setMinWidth(dp(context, 48));
    b.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
    return b;
  }

  private static LayerDrawable surface(
      Context context, boolean primary, boolean pressed, boolean disabled) {
    GradientDrawable shadow = new GradientDrawable();
    shadow.setColor(0xFF080A0C);
    shadow.setCornerRadius(dp(context, 18));
    TalqTheme.Palette p = TalqTheme.colors(context);
    boolean dark = TalqTheme.dark(context);
    int top = disabled ? p.surface()
        : primary ? (dark ? 0xFFEEF1F4 : 0xFF414B55) : (dark ? 0xFF343D47 : 0xFFF3F5F7);
    int bottom = disabled ? p.surface() : primary ? p.outgoing() : p.surface();
    // A pressed face has no gradient, because both ends take the bottom color.
    if (pressed) top = bottom;
    GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {top, bottom});
    face.setCornerRadius(dp(context, 18));
    face.setStroke(dp(context, 1), p.border());
    LayerDrawable l = new LayerDrawable(new Drawable[] {shadow, face});
    // Layer 1 is the face. At rest it leaves 2 dp of shadow showing below it. When pressed it
    // drops 1 dp from the top and covers the shadow's bottom edge.
    l.setLayerInset(
        1, 0, pressed ? dp(context, 1) : 0, 0, pressed ? 0 : dp(context, 2));
    return l;
  }

  /**
   * For example, 50 dp at density 2.75 gives round(137.5), which is 138 px.
   */
  static int dp(Context c, int v) {
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }
}
