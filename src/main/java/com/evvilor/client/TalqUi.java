/*
 * Draws the app's indicators and symbols in code instead of from image resources. Indicator is a
 * View that paints one of six states and, while animating, schedules its own next frame from
 * onDraw. Icon is a Drawable sized by its bounds. decorate and iconButton place an Icon above a
 * button's text, receipt styles a delivery caption, and roundMedia clips a view to a rounded
 * outline.
 */
package com.evvilor.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.TextView;

/**
 * The app's drawn marks: status indicators and symbols, each a plain shape in the palette's
 * colours. Indicators animate only while the motion setting is on.
 */
final class TalqUi {
    enum State { LOADING, ONLINE, TYPING, SENDING, UNREAD, BELL }

    /** Each symbol carries the word shown on a button that has no text of its own. */
    enum Symbol {
        CHAT("Chats"), DISCOVER("Discover"), CONTACTS("Contacts"), PROFILE("You"), BELL("Alerts"),
        BACK("Back"), MORE("More"), ATTACH("Photo"), EMOJI("Emoji"), SEND("Send");
        final String word;
        Symbol(String word) { this.word = word; }
    }

    private TalqUi() { }

    static Indicator indicator(Context context, State state) {
        Indicator indicator = new Indicator(context);
        indicator.setState(state);
        return indicator;
    }

    static Icon icon(Context context, Symbol symbol) {
        Icon icon = new Icon(symbol);
        // The defaults are the palette's text colour and 22 dp; decorate overrides both.
        icon.color = TalqTheme.colors(context).text();
        int size = AppControls.dp(context, 22);
        icon.setBounds(0, 0, size, size);
        return icon;
    }

    static Button iconButton(Context context, Symbol symbol, String label) {
        Button button = AppControls.button(context, "", false);
        button.setContentDescription(label);
        decorate(button, symbol);
        return button;
    }

    /** Puts the symbol above the button's text, giving a button without text the symbol's word. */
    static void decorate(Button button, Symbol symbol) {
        // Only a button without text gets the symbol's word, at size 10 with 4 dp of top and
        // bottom padding. Existing text is kept.
        if (button.getText().length() == 0) {
            button.setText(symbol.word);
            button.setTextSize(10);
            button.setPadding(0, AppControls.dp(button.getContext(), 4), 0, AppControls.dp(button.getContext(), 4));
        }
        Icon icon = icon(button.getContext(), symbol);
        // The icon takes the button's current text colour, so it matches the label.
        icon.color = button.getCurrentTextColor();
        int size = AppControls.dp(button.getContext(), 16);
        icon.setBounds(0, 0, size, size);
        // setCompoundDrawables uses the bounds set just above, so they must be set before this
        // call.
        button.setCompoundDrawables(null, icon, null, null);
    }

    /** A caption that says the peer read the message stands out from one still only sent. */
    static void receipt(TextView caption, String details) {
        // Matches the Read caption that ChatData.delivery returns, even when other text comes
        // before it.
        boolean read = details.trim().endsWith("Read");
        caption.setTypeface(null, read ? Typeface.BOLD : Typeface.NORMAL);
        caption.setAlpha(read ? 1f : 0.8f);
    }

    static void roundMedia(View view, int radiusDp) {
        float radius = AppControls.dp(view.getContext(), radiusDp);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View target, Outline outline) {
                // The outline is computed from the view's size each time it is requested, so it
                // follows resizes.
                outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    static final class Indicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private State state = State.LOADING;
        private int color;
        /**
         * count affects only the label and drawing of the UNREAD state.
         */
        private int count;

        Indicator(Context context) {
            super(context);
            color = TalqTheme.colors(context).muted();
        }

        void setState(State value) {
            state = value;
            // Other states keep the description their screen gives them.
            if (value == State.UNREAD) setContentDescription(count + " unread");
            invalidate();
        }

        void tint(int value) { color = value; invalidate(); }

        /**
         * Calling setState refreshes the unread description with the new count and redraws.
         */
        void count(int value) { count = value; setState(state); }

        boolean animating() {
            // Motion is read from preferences on every check, so turning it off ends the loop at
            // the next frame.
            return isAttachedToWindow() && TalqTheme.motion(getContext())
                    && (state == State.LOADING || state == State.SENDING || state == State.TYPING);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
            boolean moving = animating();
            // phase runs from 0 to 1 every 1200 ms: at an uptime of 1500 ms it is 300/1200 = 0.25.
            float phase = moving ? (SystemClock.uptimeMillis() % 1200) / 1200f : 0f;
            paint.setColor(state == State.ONLINE ? 0xFF3FB950 : color);
            paint.setStyle(Paint.Style.FILL);
            switch (state) {
                case LOADING: case SENDING:
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(r / 4f);
                    canvas.drawArc(new RectF(w / 2 - r * 0.7f, h / 2 - r * 0.7f, w / 2 + r * 0.7f, h / 2 + r * 0.7f),
                            phase * 360f, 270f, false, paint);
                    break;
                case ONLINE:
                    canvas.drawCircle(w / 2, h / 2, r * 0.4f, paint);
                    break;
                case TYPING:
                    for (int i = 0; i < 3; i++) {
                        // The dot whose index equals phase times 3, truncated, is raised by 15% of
                        // the height: phase 0.5 lifts the middle dot.
                        float lift = moving && ((int) (phase * 3)) == i ? h * 0.15f : 0f;
                        canvas.drawCircle(w * (i + 1) / 4f, h / 2 - lift, Math.min(w / 10f, h / 5f), paint);
                    }
                    break;
                case UNREAD:
                    canvas.drawCircle(w / 2, h / 2, r, paint);
                    paint.setColor(TalqTheme.colors(getContext()).onOutgoing());
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(r);
                    // Counts above 99 read 99+, which keeps the label short enough for the circle.
                    canvas.drawText(count > 99 ? "99+" : Integer.toString(count), w / 2, h / 2 + r / 3, paint);
                    break;
                case BELL:
                    canvas.drawRoundRect(new RectF(w / 2 - r * 0.5f, h / 2 - r * 0.6f, w / 2 + r * 0.5f, h / 2 + r * 0.4f),
                            r * 0.4f, r * 0.4f, paint);
                    canvas.drawCircle(w / 2, h / 2 + r * 0.55f, r * 0.15f, paint);
                    break;
            }
            // A frame requests the next one only while animating, so detaching the view or turning
            // motion off ends the loop.
            if (moving) postInvalidateOnAnimation();
        }
    }

    /** A symbol drawn as one plain shape in its public color. */
    static final class Icon extends Drawable {
        final Symbol symbol;
        public int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Symbol symbol) { this.symbol = symbol; }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height(), x = b.left, y = b.top;
            // color is public and set by callers after construction; it is read on every draw.
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            switch (symbol) {
                case CHAT: case SEND: canvas.drawRoundRect(new RectF(x, y + h * 0.15f, x + w, y + h * 0.8f), w * 0.2f, w * 0.2f, paint); break;
                case DISCOVER: case PROFILE: case EMOJI: canvas.drawCircle(x + w / 2, y + h / 2, w * 0.42f, paint); break;
                case CONTACTS: case ATTACH: canvas.drawRect(x + w * 0.12f, y + h * 0.12f, x + w * 0.88f, y + h * 0.88f, paint); break;
                case BELL: canvas.drawRoundRect(new RectF(x + w * 0.2f, y + h * 0.1f, x + w * 0.8f, y + h * 0.8f), w * 0.3f, w * 0.3f, paint); break;
                case BACK: canvas.drawRect(x + w * 0.15f, y + h * 0.4f, x + w * 0.85f, y + h * 0.6f, paint); break;
                case MORE: for (int i = 0; i < 3; i++) canvas.drawCircle(x + w / 2, y + h * (i + 1) / 4f, w * 0.1f, paint); break;
            }
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
