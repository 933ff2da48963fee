/*
 * Shows an emoji picker dialog that inserts the chosen emoji into an EditText at its cursor and
 * mirrors the text in a preview line. A generation counter ties each pick to the dialog that
 * produced it: open and dismiss both bump it, so late picks from an old dialog do nothing. Recent
 * picks are kept only in memory, shared by every opening of the same instance, and guarded by
 * synchronizing on the deque. After close, open does nothing and the recents are gone.
 */
package com.evvilor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.emoji2.emojipicker.EmojiPickerView;
import androidx.emoji2.emojipicker.EmojiViewItem;
import androidx.emoji2.emojipicker.RecentEmojiProvider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kotlin.coroutines.Continuation;

final class TalqEmojiPicker implements AutoCloseable {
    private final Deque<String> recent = new ArrayDeque<>();
    private final Activity activity;
    private AlertDialog dialog;
    private EditText target;
    private TextView preview;
    /**
     * Bumped on every open and every dismissal, and compared with the value each open captured.
     */
    private int generation;
    /**
     * Once set, open, insert and recordSelection all return without doing anything.
     */
    private volatile boolean closed;

    TalqEmojiPicker(Activity activity) { this.activity = activity; }

    void open(EditText input) {
        // Refuses to open for a disabled or detached input, or for a finishing or destroyed
        // activity that can no longer host a dialog.
        if (closed || input == null || !input.isEnabled() || !input.isAttachedToWindow()
                || activity.isFinishing() || activity.isDestroyed()) return;
        // A second open while a dialog is showing is ignored, so the first target is kept.
        if (dialog != null && dialog.isShowing()) return;
        target = input;
        // Picks from an older dialog are ignored once the generation moves on
        int openGeneration = ++generation;
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // Hides the keyboard so it does not cover the dialog.
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        boolean dark = TalqTheme.dark(activity);
        ContextThemeWrapper themedContext = new ContextThemeWrapper(activity,
                dark ? R.style.TalqEmojiPickerDark : R.style.TalqEmojiPickerLight);
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        // Sets the night bit from the app's own theme choice rather than the system setting, so
        // the picker's resources resolve to the same light or dark variant as the chosen style.
        configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        themedContext.applyOverrideConfiguration(configuration);
        TalqTheme.Palette palette = TalqTheme.colors(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(12), dp(4), dp(12), dp(8));
        layout.setBackgroundColor(palette.surface());
        TextView hint = new TextView(activity);
        hint.setText("Tap to add. Hold an emoji for variants.");
        hint.setTextColor(palette.muted());
        hint.setTextSize(13);
        hint.setPadding(dp(8), dp(8), dp(8), dp(12));
        layout.addView(hint);
        int screenWidthDp = (int) (activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().density);
        int screenHeightDp = (int) (activity.getResources().getDisplayMetrics().heightPixels
                / activity.getResources().getDisplayMetrics().density);
        // Example: a 360 by 640dp screen gives width max(192, min(520, 264)) = 264 and height
        // max(140, min(360, 420)) = 360. A very small screen still gets at least 192 by 140.
        int pickerWidthDp = Math.max(192, Math.min(520, screenWidthDp - 96));
        int pickerHeightDp = Math.max(140, Math.min(360, screenHeightDp - 220));

        EmojiPickerView picker = new EmojiPickerView(themedContext, null, 0);
        // About 48dp per column, clamped to between 4 and 9. With a 264dp picker, 264 / 48 gives 5
        // columns.
        picker.setEmojiGridColumns(Math.max(4, Math.min(9, pickerWidthDp / 48)));
        picker.setRecentEmojiProvider(new RecentEmojiProvider() {
            @Override public void recordSelection(String pickedEmoji) {
                synchronized (recent) {
                    if (closed) return;
                    // A repeated pick moves to the front instead of being duplicated. At most 24
                    // are kept, and the oldest are dropped.
                    recent.remove(pickedEmoji);
                    recent.addFirst(pickedEmoji);
                    while (recent.size() > 24) recent.removeLast();
                }
            }
            @NonNull @Override public Object getRecentEmojiList(
                    @NonNull Continuation<? super List<String>> continuation) {
                // Returns a copy right away without suspending, so later picks cannot change a
                // list the picker already holds.
                synchronized (recent) { return new ArrayList<String>(recent); }
            }
        });
        picker.setOnEmojiPickedListener((EmojiViewItem item) -> {
            // openGeneration belongs to this dialog. After a dismissal or a reopen the values
            // differ, and the pick is dropped.
            if (openGeneration == generation) insert(item.getEmoji());
        });
        layout.addView(picker, new LinearLayout.LayoutParams(dp(pickerWidthDp), dp(pickerHeightDp)));

        preview = new TextView(activity);
        preview.setText(input.getText().toString());
        preview.setTextColor(palette.text());
        preview.setTextSize(16);
        preview.setMaxLines(2);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        preview.setPadding(dp(10), dp(12), dp(10), dp(8));
        preview.setContentDescription("Message preview");
        layout.addView(preview);

        AlertDialog sheet = new AlertDialog.Builder(activity)
                .setTitle("Emoji").setView(layout).setPositiveButton("Done", null).create();
        dialog = sheet;
        sheet.setOnDismissListener(shown -> {
            // dismiss() clears dialog before it calls AlertDialog.dismiss, and a reopen replaces
            // it, so in either case this listener skips the reset. Without this check, it could
            // wipe a newer dialog's target.
            if (dialog != sheet) return;
            generation++;
            dialog = null; target = null; preview = null;
        });
        sheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        sheet.show();
        // Applied after show(), once the window exists. The width is the picker width plus 80dp,
        // capped at the screen width minus 8dp.
        sheet.getWindow().setLayout(Math.min(
                activity.getResources().getDisplayMetrics().widthPixels - dp(8),
                dp(pickerWidthDp + 80)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void insert(String emoji) {
        if (closed || dialog == null || !dialog.isShowing()
                || target == null || !target.isAttachedToWindow()) return;
        // The selection is -1 when the field has none, so clamping makes this either an insert at
        // the start or a replacement of the selected range. Example: a selection of 3 to 5 with a
        // 2-char emoji replaces those characters and puts the cursor at 5.
        int start = Math.max(0, target.getSelectionStart());
        int end = Math.max(start, target.getSelectionEnd());
        target.getText().replace(start, end, emoji);
        // emoji.length() counts UTF-16 units, so the cursor lands after surrogate pairs and
        // multi-code-point sequences.
        target.setSelection(start + emoji.length());
        if (preview != null) preview.setText(target.getText().toString());
    }

    void dismiss() {
        // The bump comes first, so any pick that arrives while the dialog closes is ignored.
        generation++;
        AlertDialog open = dialog;
        dialog = null;
        target = null;
        preview = null;
        if (open != null) open.dismiss();
    }

    @Override public void close() {
        closed = true;
        dismiss();
        // Uses the same lock as the provider, and recordSelection checks closed, so nothing is
        // added after this clear.
        synchronized (recent) { recent.clear(); }
    }

    private int dp(int value) { return AppControls.dp(activity, value); }
}
