/*
 * Drives the chat and profile screens through image, link, emoji and profile-photo flows, with
 * Peer standing in for the other user. picture builds real encoded images with ImageIO. pick feeds
 * them to the app by answering its pending open-document request through Robolectric's content
 * resolver. images, last and firstEmoji walk the view tree to find what the app rendered. Each
 * test starts from chatWithFriend or signIn in Screens, and waits go through TalqDevice.idle so
 * the main looper keeps running while the app loads or decodes.
 */
package com.evvilor.client;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvilor.host.TalqRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Images, links and previews, emoji and the profile photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends Screens {
    /** A picture of the given size in the format, left half red and right half blue. */
    static byte[] picture(String format, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Pixels with x below width / 2 are red and the rest blue; for width 60, columns 0 to 29
        // are red and 30 to 59 blue.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, x < width / 2 ? 0xFF0000 : 0x0000FF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO chooses the writer by the format name, so the caller's string decides whether
        // the bytes are PNG, GIF or JPEG.
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Answers the activity's open-document request with the bytes, as a document provider would. */
    static void pick(Activity activity, byte[] bytes) {
        // Takes the request the app started for a result; the assertion fails if the app launched
        // anything but an open-document picker.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // The nanoTime suffix gives each pick its own URI, so a supplier registered by an earlier
        // pick in the same test is not served again.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(bytes));
        // Delivers RESULT_OK with the URI as data, which is where the app reads the bytes from;
        // the 200 ms idle after it lets the app read and check them.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        TalqDevice.idle(200);
    }

    /**
     * Depth-first walk that appends every ImageView whose content description equals the text, in
     * view-tree order, to the caller's list and returns that same list.
     */
    static List<ImageView> images(View root, String description, List<ImageView> found) {
        if (root instanceof ImageView && description.equals(String.valueOf(root.getContentDescription()))) found.add((ImageView) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            images(((ViewGroup) root).getChildAt(i), description, found);
        return found;
    }

    /**
     * The last match in tree order, or null when there is none, so callers can poll with it before
     * the image is on screen.
     */
    static ImageView last(Activity activity, String description) {
        List<ImageView> found = images(activity.getWindow().getDecorView(), description, new ArrayList<>());
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @Test public void imagesArePickedConfirmedSentAndShownInline() throws Exception {
        Peer me = new Peer(fresh("snapper")), friend = new Peer(fresh("viewer"));
        Activity chat = chatWithFriend(me, friend);

        // Bytes that are not an image must be refused with a message before any confirmation
        // dialog appears.
        tap(chat, "Attach an image from gallery");
        pick(chat, "not an image".getBytes());
        assertTrue(waitFor(chat, "Choose a JPG, PNG or GIF image"));

        byte[] png = picture("png", 60, 40);
        tap(chat, "Attach an image from gallery");
        pick(chat, png);
        // A PNG gets a confirmation dialog; only after the positive button does the friend receive
        // a message whose image part declares image/png.
        assertTrue(waitFor(chat, "Send image?"));
        press(BUTTON_POSITIVE);
        JSONObject sent = friend.await("message").getJSONObject("message");
        assertEquals("image/png", sent.getJSONObject("image").getString("mimeType"));
        // last is called twice so the null check guards the drawable read; the drawable appears
        // once the app has loaded the picture.
        assertTrue(TalqDevice.idle(() -> last(chat, "Photo") != null && last(chat, "Photo").getDrawable() != null, 10_000));

        tap(chat, "Attach an image from gallery");
        pick(chat, picture("gif", 30, 30));
        // A GIF goes through its own confirmation and reaches the friend with the body GIF and a
        // view described as GIF, not Photo.
        assertTrue(waitFor(chat, "Send GIF?"));
        press(BUTTON_POSITIVE);
        assertEquals("GIF", friend.await("message").getJSONObject("message").getString("body"));
        assertTrue(TalqDevice.idle(() -> last(chat, "GIF") != null && last(chat, "GIF").getDrawable() != null, 10_000));

        // With imagesUnavailable set to 1 on the test server, the friend uploads a JPEG to this
        // user over plain HTTP. The test then expects a Photo view that has a click listener but
        // no drawable, and expects that tapping it loads the image.
        TalqRunner.SERVER.imagesUnavailable = 1;
        Peer.HTTP.newCall(new okhttp3.Request.Builder().url(new Endpoint(Endpoint.DEFAULT).base + "v1/images?username=" + me.name)
                .header("Authorization", "Bearer " + friend.token)
                .post(okhttp3.RequestBody.create(picture("jpg", 50, 50), okhttp3.MediaType.get("image/jpeg"))).build()).execute().close();
        // A one-element array lets the lambda below hand the matching view out.
        ImageView[] failed = new ImageView[1];
        assertTrue(TalqDevice.idle(() -> {
            for (ImageView image : images(chat.getWindow().getDecorView(), "Photo", new ArrayList<>()))
                if (image.hasOnClickListeners() && image.getDrawable() == null) failed[0] = image;
            return failed[0] != null;
        }, 10_000));
        failed[0].performClick();
        assertTrue("loads on tap", TalqDevice.idle(() -> failed[0].getDrawable() != null, 10_000));
        friend.close();
    }

    @Test public void linksAreUnderlinedOpenABrowserAndShowAPreview() throws Exception {
        // The page served here has a title and a description meta tag, and the test expects the
        // app's preview to show both. The server binds to port 8080 because that is the port
        // written in the message text.
        MockWebServer pages = new MockWebServer();
        pages.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody(
                "<html><head><title>Local News</title><meta name=\"description\" content=\"What happened today\"></head></html>"));
        pages.start(InetAddress.getByName("127.0.0.1"), 8080);
        try {
            Peer me = new Peer(fresh("linker")), friend = new Peer(fresh("sharer"));
            Activity chat = chatWithFriend(me, friend);
            friend.say(me.name, "Read http://news.example:8080/story today");
            assertTrue(waitFor(chat, "Read http://news.example:8080/story today"));
            TextView message = find(chat, TextView.class, "Read http://news.example:8080/story today");
            // Exactly one ClickableSpan must cover the URL in the message text.
            ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
            assertEquals(1, links.length);
            // updateDrawState on a fresh TextPaint shows how the span styles its text; the span
            // must switch underlining on.
            android.text.TextPaint paint = new android.text.TextPaint();
            links[0].updateDrawState(paint);
            assertTrue(paint.isUnderlineText());
            // Clicking the span must start an ACTION_VIEW intent whose data is the URL alone,
            // without the words around it.
            links[0].onClick(message);
            Intent browser = shadowOf(chat).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://news.example:8080/story", browser.getDataString());
            assertTrue(waitFor(chat, "Local News"));
            assertTrue(TalqDevice.screen(chat).contains("What happened today"));
            friend.close();
        } finally {
            // Runs even when an assertion fails, so the port is free for later tests.
            pages.shutdown();
        }
    }

    /**
     * Reads the emoji through a reflective call to getEmoji on a view matched only by class name;
     * any reflection failure becomes an AssertionError, so the test fails with the cause.
     */
    static String emoji(View view) {
        try { return String.valueOf(view.getClass().getMethod("getEmoji").invoke(view)); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Returns the first shown emoji picker view in depth-first order, or null; views that are not
     * shown are skipped, so only the visible part of the sheet counts.
     */
    static View firstEmoji(View root) {
        if (root.getClass().getName().equals("androidx.emoji2.emojipicker.EmojiView") && root.isShown()) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = firstEmoji(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void emojiSheetInsertsAtCursorAndListsRecentFirst() throws Exception {
        Peer me = new Peer(fresh("smiler")), friend = new Peer(fresh("grinner"));
        Activity chat = chatWithFriend(me, friend);
        EditText compose = find(chat, EditText.class, "Message");
        // Text ab with the cursor at 1 means the emoji must land between a and b. For an emoji of
        // two UTF-16 units the field then reads a, emoji, b, and the cursor sits at 3, just after
        // the emoji.
        compose.setText("ab");
        compose.setSelection(1);
        tap(chat, "Choose emoji");
        assertTrue(TalqDevice.idle(() -> firstEmoji(dialog().getWindow().getDecorView()) != null, 10_000));
        View pickedView = null;
        // Looks the view up again, up to three times, stopping at the first non-null result.
        for (int tries = 0; pickedView == null && tries < 3; tries++) pickedView = firstEmoji(dialog().getWindow().getDecorView());
        String picked = emoji(pickedView);
        pickedView.performClick();
        TalqDevice.idle(200);
        assertEquals("a" + picked + "b", compose.getText().toString());
        assertEquals(1 + picked.length(), compose.getSelectionStart());
        // Closes the sheet; reopening it below with the cursor at 0 must list the emoji just
        // picked first.
        press(BUTTON_POSITIVE);

        compose.setSelection(0);
        tap(chat, "Choose emoji");
        assertTrue(TalqDevice.idle(() -> firstEmoji(dialog().getWindow().getDecorView()) != null, 10_000));
        assertEquals("recent picks come first", picked, emoji(firstEmoji(dialog().getWindow().getDecorView())));
        friend.close();
    }

    @Test public void profilePhotoIsChosenPreviewedUploadedShownAndRemoved() throws Exception {
        Peer me = new Peer(fresh("portrait")), friend = new Peer(fresh("admirer"));
        friend.befriend(me);
        Activity app = signIn(me.name);
        tap(app, "You");
        // Before any photo, the You tab shows an initials view for the user; the same view must
        // come back after the photo is removed.
        assertNotNull(find(app, View.class, "Initials for " + me.name));
        tap(app, "Profile photo");
        assertTrue(waitFor(app, "Choose photo"));
        press(BUTTON_POSITIVE);
        // A 600 by 300 JPEG goes through a preview dialog before upload; success shows as the
        // saved toast and a view described as the user's profile photo.
        pick(app, picture("jpg", 600, 300));
        assertTrue(waitFor(app, "Use this profile photo?"));
        press(BUTTON_POSITIVE);
        assertTrue(TalqDevice.idle(() -> "Profile photo saved.".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertTrue(TalqDevice.idle(() -> find(app.getWindow().getDecorView(), View.class, "Profile photo of " + me.name) != null, 10_000));
        // The friend fetches the stored photo from the server as base64; the test expects it to
        // decode to an image 256 pixels wide and to come with a 43-character photoId.
        JSONObject seen = friend.get("profile/photo?username=" + me.name);
        byte[] photo = android.util.Base64.decode(seen.getString("photo"), 0);
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(photo));
        assertEquals(256, stored.getWidth());
        assertEquals(43, seen.getString("photoId").length());

        tap(app, "Profile photo");
        assertTrue(waitFor(app, "Remove photo"));
        // The neutral button chooses removal and the positive button confirms it; afterwards the
        // server's answer has no photo field.
        press(BUTTON_NEUTRAL);
        press(BUTTON_POSITIVE);
        assertTrue(TalqDevice.idle(() -> "Profile photo removed.".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertTrue(TalqDevice.idle(() -> find(app.getWindow().getDecorView(), View.class, "Initials for " + me.name) != null, 10_000));
        assertFalse(friend.get("profile/photo?username=" + me.name).has("photo"));
    }
}
