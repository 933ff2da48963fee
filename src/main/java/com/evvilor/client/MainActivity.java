/*
 * Runs the sign-in and account-creation screens, first checking for a saved session in the
 * background and going straight to the chat screen if that session is still usable. Each screen is
 * rebuilt from scratch through page(), and working, failed and showForm each set the busy and
 * resultScreen flags that decide what back presses and button clicks may do. Session storage runs
 * on a single-thread executor and network calls go through api with callbacks, with UI changes
 * from those threads posted back to the main looper. A successful sign-in saves the session if
 * asked, filters push extras in sanitizePush, then opens ChatActivity.
 */
package com.evvilor.client;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Main-thread handler that the executor tasks and request callbacks use to post screen
     * changes.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, session reads, writes and removals run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    private final TalqApi api = new TalqApi();
    private SecureStore store;
    /**
     * Filled from the theme palette in onCreate before any screen is built, because page, text,
     * field and shape all read them.
     */
    private int BG, CARD, TEXT, MUTED, ACCENT;
    private EditText username, password;
    private CheckBox remember;
    private Button login, signup;
    /**
     * Set first thing in onDestroy so that callbacks arriving later return early from failed,
     * showForm, openChats and signIn.
     */
    private boolean destroyed;
    private boolean createMode;
    /**
     * Starts true because onCreate shows a working screen until the saved-session check ends, and
     * goBack ignores back presses while this is set.
     */
    private boolean busy = true;
    private boolean resultScreen;
    /**
     * Carries the typed username across screen rebuilds and is seeded from the activity's
     * preferences on launch.
     */
    private String currentName = "";
    /**
     * Carries the checkbox state across rebuilds, so a new form starts with it checked.
     */
    private boolean keepSession = true;

    @Override public void onCreate(Bundle state) {
        TalqTheme.apply(this);
        super.onCreate(state);
        TalqTheme.Palette colors = TalqTheme.colors(this);
        BG = colors.background(); CARD = colors.surface(); TEXT = colors.text();
        MUTED = colors.muted(); ACCENT = colors.outgoing();
        store = new SecureStore(this);
        currentName = getPreferences(MODE_PRIVATE).getString("username", "");
        working("Opening TALQ…", "Checking your saved sign-in.");
        // From API 33 the back gesture goes through this dispatcher, while onBackPressed covers
        // older versions, and both lead to goBack.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        disk.execute(() -> {
            try {
                String raw = store.read("session");
                if (raw != null) {
                    JSONObject session = new JSONObject(raw);
                    String expires = session.optString("expiresAt", "");
                    // A saved session is reused only if its server resolves to the default
                    // endpoint's address, its expiry is empty or later than now, and its token is
                    // exactly 43 characters from A–Z, a–z, 0–9, '_' and '-'. An empty expiresAt
                    // counts as no expiry.
                    if (new Endpoint(session.getString("server")).address()
                                    .equals(new Endpoint(Endpoint.DEFAULT).address())
                            && (expires.isEmpty() || Instant.parse(expires).isAfter(Instant.now()))
                            && session.optString("token").matches("[A-Za-z0-9_-]{43}")) {
                        // Runs on the disk thread before openChats reads the intent, so only push
                        // extras bound to this token are passed on.
                        sanitizePush(session.optString("token"));
                        ui.post(() -> openChats(session.optString("username"), session.optString("token"))); return;
                    }
                    // A stored session that fails any check is deleted so the next launch does not
                    // try it again.
                    store.remove("session");
                }
                ui.post(() -> showForm(false));
            } catch (Exception e) {
                // Malformed JSON, a missing "server" key or an expiry that Instant.parse rejects
                // all end here. The session is dropped and the sign-in form is shown.
                try { store.remove("session"); } catch (Exception ignored) {}
                ui.post(() -> showForm(false));
            }
        });
    }

    /**
     * Cancelling the client's pending calls stops in-flight requests. The destroyed flag covers
     * any callback that still arrives after this.
     */
    @Override protected void onDestroy() { destroyed = true; disk.shutdown(); api.client.dispatcher().cancelAll(); super.onDestroy(); }

    @Override public void onBackPressed() { goBack(); }

    /**
     * Order matters: nothing happens while busy, a result screen goes back to the form in the same
     * mode, the create form saves its fields and goes back to sign-in, and only the sign-in form
     * sends the task to the background.
     */
    private void goBack() {
        if (busy) return;
        if (resultScreen) showForm(createMode);
        else if (createMode) { rememberForm(); showForm(false); }
        else moveTaskToBack(true);
    }

    /**
     * Replaces the whole content view with a new scrolling column, so views from the previous
     * screen are discarded. The insets listener then changes the top padding from 26dp to 24dp
     * plus the status bar height, and the bottom from 22dp to 22dp plus the navigation bar height.
     */
    private LinearLayout page() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(BG);
        box.setPadding(dp(26), dp(26), dp(26), dp(22));
        box.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(dp(26), dp(24) + insets.getSystemWindowInsetTop(), dp(26),
                    dp(22) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(box); setContentView(scroll);
        return box;
    }

    /**
     * Sets busy, which blocks back and every form action until showForm or failed clears it. The
     * polite live region lets accessibility services read the detail line.
     */
    private void working(String title, String detail) {
        busy = true; resultScreen = false;
        LinearLayout screen = page(); screen.setGravity(Gravity.CENTER);
        View icon = TalqUi.indicator(this, TalqUi.State.LOADING);
        screen.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        space(screen, 24);
        TextView heading = text(title, 26, TEXT); heading.setGravity(Gravity.CENTER); heading.setTypeface(null, Typeface.BOLD);
        screen.addView(heading);
        space(screen, 12);
        TextView body = text(detail, 16, MUTED); body.setGravity(Gravity.CENTER);
        body.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); screen.addView(body);
    }

    /**
     * createdAccount means registration worked but the automatic sign-in did not. Clearing
     * createMode makes "Continue to sign in" open the sign-in form rather than the create form.
     */
    private void failed(String message, boolean createdAccount) {
        if (destroyed) return;
        busy = false; resultScreen = true; if (createdAccount) createMode = false;
        LinearLayout screen = page(); screen.setGravity(Gravity.CENTER);
        TextView heading = text(createdAccount ? "Account created" : createMode ? "Could not create account" : "Could not sign in", 26, TEXT);
        heading.setGravity(Gravity.CENTER); heading.setTypeface(null, Typeface.BOLD); screen.addView(heading);
        space(screen, 18);
        TextView body = text(message, 17, MUTED); body.setGravity(Gravity.CENTER);
        body.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE); screen.addView(body);
        space(screen, 28);
        Button next = button(createdAccount ? "Continue to sign in"
                : "Back to " + (createMode ? "create account" : "sign in"), true); screen.addView(next);
        // The guard ignores taps once another screen has taken over.
        next.setOnClickListener(ignored -> { if (!busy && resultScreen) showForm(createMode); });
    }

    /**
     * Copies the username and checkbox into fields so the next showForm can restore them. The
     * password is cleared and never carried over.
     */
    private void rememberForm() {
        if (username != null) currentName = username.getText().toString();
        if (remember != null) keepSession = remember.isChecked();
        if (password != null) password.setText("");
    }

    private void showForm(boolean creating) {
        if (destroyed) return;
        busy = false; resultScreen = false; createMode = creating;
        LinearLayout screen = page();
        ImageView logo = new ImageView(this); logo.setImageResource(R.mipmap.ic_launcher);
        ColorMatrix grey = new ColorMatrix(); grey.setSaturation(0);
        logo.setColorFilter(new ColorMatrixColorFilter(grey)); logo.setContentDescription("TALQ");
        screen.addView(logo, new LinearLayout.LayoutParams(dp(66), dp(66))); space(screen, 18);
        TextView title = text(creating ? "Create your account" : "Sign in to TALQ", 29, TEXT); title.setTypeface(null, Typeface.BOLD);
        screen.addView(title); space(screen, 8);
        screen.addView(text(creating ? "Choose your unique username and a password." : "Catch up with your people.", 15, MUTED)); space(screen, 30);

        username = field("Username", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        username.setText(currentName); screen.addView(username); space(screen, 14);
        LinearLayout passwordRow = new LinearLayout(this); passwordRow.setGravity(Gravity.CENTER_VERTICAL);
        passwordRow.setBackground(shape(CARD));
        password = field("Password (8–128 characters)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keeps the password out of saved instance state and marks it as unimportant for autofill.
        password.setBackgroundColor(Color.TRANSPARENT); password.setSaveEnabled(false);
        password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        passwordRow.addView(password, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageButton eye = new ImageButton(this); eye.setImageResource(R.drawable.ic_visibility); eye.setBackgroundColor(Color.TRANSPARENT); eye.setImageTintList(ColorStateList.valueOf(MUTED));
        eye.setContentDescription("Show password"); eye.setTooltipText("Show password");
        passwordRow.addView(eye, new LinearLayout.LayoutParams(dp(48), dp(48))); screen.addView(passwordRow);
        // Changing the transformation method can move the cursor, so the caret position is saved
        // first and clamped back into 0..length. For example, a selection end of -1 (no selection)
        // becomes 0.
        eye.setOnClickListener(ignored -> { int caret = password.getSelectionEnd();
            boolean hidden = password.getTransformationMethod() instanceof PasswordTransformationMethod;
            password.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            eye.setImageResource(hidden ? R.drawable.ic_visibility_off : R.drawable.ic_visibility);
            eye.setContentDescription(hidden ? "Hide password" : "Show password"); eye.setTooltipText(hidden ? "Hide password" : "Show password");
            password.setSelection(Math.max(0, Math.min(caret, password.length()))); });
        space(screen, 14);
        remember = new CheckBox(this); remember.setText("Keep me signed in"); remember.setTextColor(TEXT); remember.setChecked(keepSession);
        screen.addView(remember); space(screen, 24);
        login = button(creating ? "Create account" : "Sign in", true); signup = button(creating ? "Already have an account? Sign in" : "New here? Create account", false);
        screen.addView(login); space(screen, 10); screen.addView(signup); space(screen, 20);
        screen.addView(text("Your unique username uses 3–32 letters, numbers or underscores. No special prefix needed.", 13, MUTED));
        login.setOnClickListener(ignored -> authenticate(creating));
        // Checking createMode against creating ignores clicks on a form that no longer matches the
        // current mode.
        signup.setOnClickListener(ignored -> { if (!busy && !resultScreen && createMode == creating) { rememberForm(); showForm(!creating); } });
    }

    private void authenticate(boolean creating) {
        // The same guard as the switch button, so only the live form in its current mode can
        // submit.
        if (busy || resultScreen || creating != createMode) return;
        // The username is trimmed and lower-cased before it is checked, so " Alice_1 " is sent as
        // "alice_1".
        String name = username.getText().toString().trim().toLowerCase(Locale.ROOT), pass = password.getText().toString();
        boolean keep = remember.isChecked();
        if (!name.matches("[a-z0-9_]{3,32}")) { username.setError("Use 3–32 letters, numbers or underscores."); username.requestFocus(); return; }
        try { Credentials.validatePassword(pass); } catch (IllegalArgumentException bad) { password.setError(bad.getMessage()); password.requestFocus(); return; }
        // Sets busy and disables both buttons before any request, which blocks double submission.
        busy = true; login.setEnabled(false); signup.setEnabled(false);
        rememberForm(); currentName = name;
        // The name is saved before the outcome is known, so the next launch pre-fills it even if
        // sign-in fails.
        getPreferences(MODE_PRIVATE).edit().putString("username", name).apply();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(password.getWindowToken(), 0);
        working(creating ? "Creating your account…" : "Signing in…", "Please wait. Your request is being processed.");
        JSONObject body = new JSONObject();
        try { body.put("username", name).put("password", pass).put("rememberMe", keep); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        Endpoint endpoint = new Endpoint(Endpoint.DEFAULT);
        // When creating an account, the same body is sent first to "register" and then to "login".
        // On a register error the password is removed from the body before the error screen is
        // shown.
        if (creating) api.request(endpoint, "register", body, null, (ignored, code, error) -> {
            if (error != null) { body.remove("password"); ui.post(() -> failed(error, false)); }
            else signIn(endpoint, name, body, keep, true);
        });
        else signIn(endpoint, name, body, keep, false);
    }

    /**
     * The callback may run off the main thread, so it posts UI work to ui and session storage to
     * disk.
     */
    private void signIn(Endpoint endpoint, String name, JSONObject body, boolean keep, boolean afterRegister) {
        api.request(endpoint, "login", body, null, (session, code, error) -> {
            // The password is removed from the request body as soon as the login reply arrives,
            // whatever the result.
            body.remove("password");
            // If the activity is gone, any session just issued is logged out at once so it does
            // not stay open with nowhere to use it.
            if (destroyed) {
                if (session != null) api.request(endpoint, "logout", new JSONObject(), session.optString("token"),
                        (ignored1, ignored2, ignored3) -> {});
                return;
            }
            if (error != null) ui.post(() -> failed(afterRegister
                    ? "Your username is ready, but automatic sign-in did not finish. Sign in to continue. " + error : error, afterRegister));
            else disk.execute(() -> {
                String issuedToken = session.optString("token");
                try {
                    // A token outside the 43-character pattern is handled like a storage failure.
                    if (!issuedToken.matches("[A-Za-z0-9_-]{43}")) throw new IllegalStateException();
                    JSONObject local = new JSONObject().put("server", endpoint.address()).put("username", name)
                            .put("token", issuedToken).put("expiresAt", session.isNull("expiresAt") ? "" : session.optString("expiresAt", ""));
                    // If "keep" is off, any older stored session is removed so it cannot be
                    // restored on the next launch.
                    if (keep) store.write("session", local.toString()); else store.remove("session");
                    sanitizePush(issuedToken);
                    ui.post(() -> openChats(name, issuedToken));
                } catch (Exception persistence) {
                    // When the session cannot be kept, the issued token is logged out before the
                    // error screen is shown.
                    api.request(endpoint, "logout", new JSONObject(), issuedToken, (ignored1, ignored2, ignored3) -> {});
                    ui.post(() -> failed("Could not save your sign-in securely. Please try again.", afterRegister));
                }
            });
        });
    }

    /**
     * Sets the process-wide SessionState, then forwards a push peer only if it is a valid
     * username. An announcement is forwarded only when the kind is "announcement" and its id
     * matches the 43-character pattern. finish() removes this screen so back from the chat screen
     * does not return here.
     */
    private void openChats(String name, String token) {
        if (destroyed) return;
        SessionState.username = name; SessionState.token = token;
        Intent chats = new Intent(this, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String peer = getIntent().getStringExtra("pushPeer");
        String kind = getIntent().getStringExtra("pushKind");
        if (peer != null && peer.matches("[a-z0-9_]{3,32}")) chats.putExtra("pushPeer", peer).putExtra("pushKind", kind);
        String announcement = getIntent().getStringExtra("pushAnnouncement");
        if ("announcement".equals(kind) && announcement != null
                && announcement.matches("[A-Za-z0-9_-]{43}"))
            chats.putExtra("pushKind", kind).putExtra("pushAnnouncement", announcement);
        startActivity(chats); finish();
    }

    // Keeps push extras only when they were bound to this session; otherwise strips them.
    private void sanitizePush(String token) {
        // Returns early when there is neither a peer nor an announcement extra. Otherwise the
        // extras are kept only if pushBinding equals the stored bindingId and the token's hash
        // equals the stored sessionHash. A failure reading the push state falls through to
        // removing all four extras.
        String binding = getIntent().getStringExtra("pushBinding");
        if (getIntent().getStringExtra("pushPeer") == null && getIntent().getStringExtra("pushAnnouncement") == null) return;
        try {
            JSONObject state = PushState.read(this);
            if (binding != null && binding.equals(state.optString("bindingId"))
                    && PushState.hash(token).equals(state.optString("sessionHash"))) return;
        } catch (Exception ignored) {}
        getIntent().removeExtra("pushPeer"); getIntent().removeExtra("pushKind");
        getIntent().removeExtra("pushBinding"); getIntent().removeExtra("pushAnnouncement");
    }
    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(26) is 71.5, which rounds to 72.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void space(LinearLayout target, int height) {
        // An empty 1-pixel-wide view used as vertical spacing.
        target.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }
    private TextView text(String value, int size, int color) {
        TextView item = new TextView(this);
        item.setText(value); item.setTextSize(size); item.setTextColor(color); return item;
    }
    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(18)); return shape;
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this); field.setInputType(inputType); field.setHint(hint); field.setHintTextColor(MUTED);
        field.setTextColor(TEXT); field.setTextSize(16); field.setPadding(dp(15), dp(14), dp(15), dp(14)); field.setBackground(shape(CARD));
        field.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return field;
    }

    /**
     * Wraps the shared control with a 54dp minimum height so all buttons on these screens are the
     * same height.
     */
    private Button button(String label, boolean accent) {
        Button button = AppControls.button(this, label, accent); button.setMinHeight(dp(54)); return button;
    }
}
