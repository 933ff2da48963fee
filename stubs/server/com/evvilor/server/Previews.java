/*
 * Part of the stand-in TALQ server (stubs/server): link-preview. It fetches the page of a
 * message's first link and reads its title, description and image; the image comes back as a
 * thumbnail of at most 320x320.
 */
package com.evvilor.server;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class Previews {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();
    private static final Pattern LINK = Pattern.compile("(?i)(?:https?://|www\\.)[^\\s<>\"`]+");

    private Previews() { }

    static JSONObject preview(String body) throws JSONException {
        Matcher link = LINK.matcher(body);
        if (!link.find()) throw new TalqServer.Refusal(404, "This message has no link");
        String raw = link.group().replaceAll("[.,!?;:'\"]+$", "");
        HttpUrl url = HttpUrl.parse(raw.regionMatches(true, 0, "www.", 0, 4) ? "https://" + raw : raw);
        if (url == null) throw new TalqServer.Refusal(404, "This message has no link");
        JSONObject preview = new JSONObject().put("url", url.toString()).put("title", "").put("description", "")
                .put("thumbnail", "").put("available", false);
        try (Response page = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            String html = page.isSuccessful() && page.body() != null ? page.body().string() : "";
            String title = meta(html, "og:title");
            if (title.isEmpty()) title = tag(html);
            preview.put("title", title).put("description", meta(html, "og:description").isEmpty()
                    ? meta(html, "description") : meta(html, "og:description"));
            String image = meta(html, "og:image");
            HttpUrl picture = image.isEmpty() ? null : url.resolve(image);
            if (picture != null) preview.put("thumbnail", thumbnail(picture));
            preview.put("available", !title.isEmpty());
        } catch (Exception unavailable) {
            preview.put("available", false);
        }
        return new JSONObject().put("preview", preview);
    }

    private static String meta(String html, String name) {
        Matcher tag = Pattern.compile("(?is)<meta[^>]+(?:property|name)=[\"']" + Pattern.quote(name)
                + "[\"'][^>]*content=[\"']([^\"']*)[\"']").matcher(html);
        return tag.find() ? unescape(tag.group(1)) : "";
    }

    private static String tag(String html) {
        Matcher title = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        return title.find() ? unescape(title.group(1)) : "";
    }

    private static String unescape(String text) {
        return text.trim().replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** The picture scaled to fit 320x320, as base64 PNG, or "" when it can't be read. */
    private static String thumbnail(HttpUrl picture) throws Exception {
        try (Response response = HTTP.newCall(new Request.Builder().url(picture).build()).execute()) {
            BufferedImage source = response.isSuccessful() && response.body() != null
                    ? ImageIO.read(new ByteArrayInputStream(response.body().bytes())) : null;
            if (source == null) return "";
            double scale = Math.min(1.0, 320.0 / Math.max(source.getWidth(), source.getHeight()));
            int width = Math.max(1, (int) Math.round(source.getWidth() * scale)), height = Math.max(1, (int) Math.round(source.getHeight() * scale));
            BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D canvas = small.createGraphics();
            canvas.drawImage(source, 0, 0, width, height, null);
            canvas.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(small, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        }
    }
}
