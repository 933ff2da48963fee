/*
 * Turns links found by WebLinks into underlined clickable spans on a TextView, and opens a link in
 * a browsing app after canonicalizing it. set shows plain text when there are no links, and every
 * span click goes through open.
 */
package com.evvilor.client;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

final class LinkText {
    static void set(TextView view, String text) {
        List<WebLinks.Link> links = WebLinks.find(text);
        if (links.isEmpty()) {
            view.setText(text);
            return;
        }
        SpannableString value = new SpannableString(text);
        for (WebLinks.Link link : links) {
            value.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    open(view.getContext(), link.url());
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setUnderlineText(true);
                }
            }, link.start(), link.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(value);
        // Without LinkMovementMethod the spans would not receive taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    static void open(Context context, String value) {
        // A value that WebLinks cannot canonicalize is ignored without any feedback.
        String url = WebLinks.canonical(value);
        if (url == null) {
            return;
        }
        try {
            // CATEGORY_BROWSABLE restricts the match to activities that accept links opened from a
            // browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException missing) {
            // startActivity throws when no activity handles the intent, so the user gets a short
            // toast instead.
            Toast.makeText(context, "No browser is available to open this link.", Toast.LENGTH_SHORT).show();
        }
    }
}
