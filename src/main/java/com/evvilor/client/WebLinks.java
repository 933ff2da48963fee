package com.evvilor.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

public final class WebLinks {
    private static final Pattern LINKS = Pattern.compile(
        "(?i)(?<![\\p{L}\\p{N}_@])(?:(?:https?://|www\\.)[^\\s<>\\\"`]+|(?:[\\p{L}\\p{N}](?:[\\p{L}\\p{N}-]{0,61}[\\p{L}\\p{N}])?\\.)+(?:xn--[a-z0-9-]{2,59}|[\\p{L}]{2,63})(?![\\p{L}\\p{N}_-])(?::[0-9]{1,5})?(?:[/?#][^\\s<>\\\"`]*)?)");
    private static final Set<String> FILE_ENDINGS = Set.of(
        "jpg", "jpeg", "png", "gif", "webp", "pdf", "doc", "docx", "txt",
        "mp4", "mp3", "exe", "apk", "json", "xml", "csv");
    private WebLinks() {}

    public static List<Link> find(String text) {
        if (text == null || text.isEmpty()) return Collections.emptyList();
        List<Link> result = new ArrayList<>();
        Matcher matcher = LINKS.matcher(text);
        // Stops once 20 links are collected, and oversized or emptied matches are skipped without
        // counting.
        while (matcher.find() && result.size() < 20) {
            String raw = trim(matcher.group());
            if (raw.isEmpty() || raw.length() > 2048) continue;
            boolean explicit = raw.regionMatches(true, 0, "http://", 0, 7)
                    || raw.regionMatches(true, 0, "https://", 0, 8);
            if (!explicit) {
                // Bare names like "photo.jpg" look like hosts; skip file names.
                String hostPart = raw.split("[/?#: ]", 2)[0];
                String ending = hostPart.substring(hostPart.lastIndexOf('.') + 1)
                        .toLowerCase(Locale.ROOT);
                if (FILE_ENDINGS.contains(ending)) continue;
            }
            String canonical = canonical(explicit ? raw : "https://" + raw);
            if (canonical == null) continue;
            HttpUrl parsed = HttpUrl.get(canonical);
            // Trimming only removes characters from the end, so the span starts at the match and
            // ends, exclusively, after the trimmed text, excluding stripped punctuation.
            result.add(new Link(matcher.start(), matcher.start() + raw.length(),
                    canonical, parsed.host()));
        }
        return List.copyOf(result);
    }

    public static String canonical(String value) {
        // Rejects control characters, non-web schemes, embedded user names or passwords, empty
        // hosts, and input or output longer than 2048 characters.
        if (value == null || value.length() > 2048 || value.codePoints()
                .anyMatch(Character::isISOControl)) return null;
        HttpUrl url = HttpUrl.parse(value);
        if (url == null || !Set.of("http", "https").contains(url.scheme())
                || !url.username().isEmpty() || !url.password().isEmpty()
                || url.host().isEmpty() || url.toString().length() > 2048) return null;
        return url.toString();
    }

    // Strips trailing punctuation and unbalanced closing brackets.
    private static String trim(String value) {
        String result = value;
        while (!result.isEmpty()) {
            char last = result.charAt(result.length() - 1);
            // A closing bracket is stripped only while it outnumbers its opener:
            // "example.com/a_(b))." loses the period, then one ')', since there are two ')' and
            // one '(', and keeps "example.com/a_(b)".
            if (".,!?;:'\"".indexOf(last) >= 0
                    || "\u2019\u201d\u3002\uff0c\uff01\uff1f".indexOf(last) >= 0
                    || ((last == ')' || last == ']' || last == '}')
                         && result.chars().filter(c -> c ==
                         (last == ')' ? '(' : last == ']' ? '[' : '{')).count()
                         < result.chars().filter(c -> c == last).count())) {
                result = result.substring(0, result.length() - 1);
            } else break;
        }
        return result;
    }

    public static String youtubeId(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) return null;
        String host = parsed.host().toLowerCase(Locale.ROOT);
        String result = null;
        List<String> segments = parsed.pathSegments();
        if (Set.of("youtu.be", "www.youtu.be").contains(host) && !segments.isEmpty())
            result = segments.get(0);
        else if (Set.of("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com")
                .contains(host)) {
            // A /watch path takes the v query parameter, while /shorts/, /embed/ and /live/ take
            // the next segment.
            if (parsed.encodedPath().equals("/watch")) result = parsed.queryParameter("v");
            else if (segments.size() > 1 && Set.of("shorts", "embed", "live")
                    .contains(segments.get(0))) result = segments.get(1);
        }
        // Any candidate that is not exactly 11 letters, digits, underscores or hyphens gives null,
        // as does an unrecognised host.
        return result != null && result.matches("[A-Za-z0-9_-]{11}") ? result : null;
    }

    /**
     * Start and end are character offsets into the scanned text, end exclusive, and host comes
     * from the canonical form.
     */
    public record Link(int start, int end, String url, String host) {}
}
