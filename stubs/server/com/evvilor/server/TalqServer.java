/*
 * Stand-in TALQ server (stubs/server): the real one can't be had here. It speaks HTTPS and the
 * WebSocket under Endpoint.DEFAULT's path with its state in memory, and does the real work of
 * each route the app calls: users with salted password hashes, tokens, friendships, blocks,
 * messages, receipts and the live socket. MockWebServer does the HTTP, TLS and WebSocket part.
 */
package com.evvilor.server;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalqServer extends Dispatcher {
    static final String BASE = "/talq/v1/";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A route's refusal: the status and the text sent as {error}. */
    static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String error) { super(error); this.status = status; }
    }

    static final class User {
        final String name; final byte[] salt; final byte[] hash;
        String displayName;
        Places.Place place;
        boolean discoverable;
        Instant nextChangeAt;
        byte[] photo;
        String photoId = "";
        User(String name, byte[] salt, byte[] hash) { this.name = name; this.salt = salt; this.hash = hash; displayName = name; }
    }

    static final class Session {
        final String token, username; final Instant expiresAt; boolean ended;
        Session(String token, String username, Instant expiresAt) { this.token = token; this.username = username; this.expiresAt = expiresAt; }
    }

    /** A friendship between two users; from is the one who asked. */
    static final class Friendship {
        final String from, to; String status;
        Friendship(String from, String to, String status) { this.from = from; this.to = to; this.status = status; }
    }

    static final class Message {
        final long id; final String sender, recipient, body, createdAt; final String mimeType; final byte[] image;
        Message(long id, String sender, String recipient, String body, String mimeType, byte[] image) {
            this.id = id; this.sender = sender; this.recipient = recipient; this.body = body;
            this.createdAt = Instant.now().toString(); this.mimeType = mimeType; this.image = image;
        }
    }

    /** A device's push registration; its binding sees the notices queued after it was bound. */
    static final class Device {
        final String installationId, owner, bindingId; final long boundAfter; final Set<String> acknowledged = new java.util.HashSet<>();
        String fcmToken; long version; boolean announcements;
        Device(String installationId, String owner, long boundAfter) {
            this.installationId = installationId; this.owner = owner; this.boundAfter = boundAfter; bindingId = randomId();
        }
    }

    record Notice(long eventId, String recipient, String kind, String username) { }

    record Announcement(long id, String publicId, String reference, String title, String body, String action, boolean test) { }

    final MockWebServer web = new MockWebServer();
    final Map<String, User> users = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Friendship> friendships = new HashMap<>();
    final Set<String> blocks = new CopyOnWriteArraySet<>();
    final List<Message> messages = new ArrayList<>();
    /** "reader>peer" to the id through which reader has read peer's messages. */
    final Map<String, Long> readThrough = new HashMap<>();
    final Map<String, Set<Live>> sockets = new HashMap<>();
    final Places places = new Places();
    final Map<String, Device> devices = new HashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Announcement> announcements = new ArrayList<>();
    /** "user>peer" for each peer whose notices the user muted. */
    final Set<String> muted = new java.util.HashSet<>();
    long nextEventId = 1;
    long nextMessageId = 1;

    /** One open socket of a signed-in user. */
    final class Live {
        final Session session; WebSocket socket;
        Live(Session session) { this.session = session; }
        void send(JSONObject event) { if (socket != null) socket.send(event.toString()); }
    }

    public TalqServer() { web.setDispatcher(this); }

    /** Serves HTTPS with the given certificate on host:port. */
    public void start(SSLSocketFactory tls, String host, int port) throws Exception {
        web.useHttps(tls, false);
        web.start(InetAddress.getByName(host), port);
    }


    @Override public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        if (!path.startsWith(BASE)) return json(404, error("Not found"));
        String route = path.substring(BASE.length());
        try {
            synchronized (this) {
                if (route.equals("images") && request.getMethod().equals("GET")) return imageBytes(authorized(request).username, url);
                if (route.equals("register")) return json(201, register(body(request)));
                if (route.equals("login")) return json(200, login(body(request)));
                Session session = authorized(request);
                if (outage > 0) { outage--; return json(503, error("TALQ is down for a moment")); }
                if (route.equals("socket")) return socket(session, Long.parseLong(param(url, "after", "0")));
                // Image uploads carry bytes; every other body is JSON, read once here.
                String type = request.getHeader("Content-Type");
                JSONObject body = type != null && type.startsWith("application/json") ? body(request) : new JSONObject();
                return json(200, route(request.getMethod(), route, url, request, body, session.username, session));
            }
        } catch (Refusal refusal) {
            return json(refusal.status, error(refusal.getMessage()));
        } catch (JSONException | NumberFormatException malformed) {
            return json(400, error("Malformed request"));
        }
    }

    /** The authenticated routes; later parts of the app add theirs to this switch. */
    protected JSONObject route(String method, String route, HttpUrl url, RecordedRequest request, JSONObject body,
                               String self, Session session) throws JSONException {
        switch (method + " " + route) {
            case "POST logout": session.ended = true; closeSockets(session); return new JSONObject().put("ok", true);
            case "GET people": return new JSONObject().put("person", person(self, user(param(url, "username", "")).name));
            case "GET friends": return friends(self);
            case "POST friends/request": return request(self, body.getString("username"));
            case "POST friends/respond": return respond(self, body.getString("username"), body.getBoolean("accept"));
            case "GET conversations": return conversations(self);
            case "GET history": return history(self, param(url, "username", ""), Long.parseLong(param(url, "before", Long.toString(Long.MAX_VALUE))));
            case "GET receipts": return receipts(self, param(url, "username", ""));
            case "POST receipts": return read(self, body);
            case "GET blocks": return new JSONObject().put("blocked", blocked(self));
            case "POST blocks": return block(self, user(body.getString("username")).name, true);
            case "DELETE blocks": return block(self, user(body.getString("username")).name, false);
            case "POST images": return image(self, param(url, "username", ""), request);
            case "GET link-preview": return Previews.preview(readable(self, Long.parseLong(param(url, "id", "0"))).body);
            case "GET profile/photo": return photo(self, user(param(url, "username", "")), param(url, "knownId", ""));
            case "PUT profile/photo": return setPhoto(user(self), request.getBody().readByteArray());
            case "DELETE profile/photo": return setPhoto(user(self), null);
            case "POST push/devices": return register(self, body);
            case "DELETE push/devices": devices.remove(device(self, body.getString("installationId"), null).installationId);
                return new JSONObject().put("ok", true);
            case "POST push/pending": return pending(device(self, body.getString("installationId"), body.getString("bindingId")),
                    body.optLong("beforeEventId", Long.MAX_VALUE));
            case "POST push/announcements/ack": device(self, body.getString("installationId"), body.getString("bindingId"))
                    .acknowledged.add(body.getString("reference"));
                return new JSONObject().put("ok", true);
            case "GET push/preferences": return new JSONObject().put("muted", muted.contains(self + ">" + user(param(url, "username", "")).name));
            case "POST push/preferences": return mute(self, user(body.getString("username")).name, body.getBoolean("muted"));
            case "GET profile": return new JSONObject().put("displayName", user(self).displayName);
            case "PUT profile": return displayName(self, body.optString("displayName"));
            case "GET profile/location": return location(user(self));
            case "POST profile/location/resolve": return places.resolve(body.optString("query"));
            case "PUT profile/location": return place(user(self), body);
            case "PATCH profile/location": return discoverable(user(self), body.getBoolean("discoveryEnabled"));
            case "DELETE profile/location": return unplace(user(self));
            case "GET discovery": return discovery(self, Integer.parseInt(param(url, "radiusMiles", "25")), param(url, "cursor", ""));
            default: throw new Refusal(404, "Not found");
        }
    }

    // Accounts and tokens.

    JSONObject register(JSONObject body) throws JSONException {
        String name = body.optString("username"), password = body.optString("password");
        if (!name.matches("[a-z0-9_]{3,32}")) throw new Refusal(400, "Use 3–32 letters, numbers or underscores.");
        checkPassword(password);
        if (users.containsKey(name)) throw new Refusal(409, "That username is taken. Please choose another.");
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        users.put(name, new User(name, salt, hash(password, salt)));
        return new JSONObject().put("username", name);
    }

    JSONObject login(JSONObject body) throws JSONException {
        User user = users.get(body.optString("username"));
        String password = body.optString("password");
        if (user == null || !java.security.MessageDigest.isEqual(user.hash, hash(password, user.salt)))
            throw new Refusal(401, "Username or password is incorrect.");
        Instant expires = Instant.now().plus(body.optBoolean("rememberMe") ? Duration.ofDays(30) : Duration.ofHours(12));
        Session session = new Session(randomId(), user.name, expires);
        sessions.put(session.token, session);
        return new JSONObject().put("token", session.token).put("expiresAt", expires.toString());
    }

    static void checkPassword(String password) {
        int length = password.codePointCount(0, password.length());
        if (length < 8 || length > 128) throw new Refusal(400, "Use a password of 8–128 characters.");
    }

    static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** 32 random bytes as 43 URL-safe base64 characters: the shape of tokens and other ids. */
    static String randomId() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    Session authorized(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        Session session = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (session == null || session.ended || !session.expiresAt.isAfter(Instant.now()))
            throw new Refusal(401, "This session has ended.");
        return session;
    }

    /** Ends every token of a user, as a sign-out elsewhere would. */
    public synchronized void endSessions(String username) {
        for (Session session : sessions.values()) if (session.username.equals(username)) { session.ended = true; closeSockets(session); }
    }

    // People and friendships.

    User user(String name) {
        User user = users.get(name);
        if (user == null) throw new Refusal(404, "Username not found");
        return user;
    }

    static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    boolean blockedEitherWay(String a, String b) { return blocks.contains(a + ">" + b) || blocks.contains(b + ">" + a); }

    boolean friends(String a, String b) {
        Friendship friendship = friendships.get(pair(a, b));
        return a.equals(b) || friendship != null && friendship.status.equals("accepted");
    }

    JSONObject person(String self, String other) throws JSONException {
        Friendship friendship = friendships.get(pair(self, other));
        return new JSONObject().put("username", other)
                .put("relationship", friendship == null ? "none" : friendship.status)
                .put("direction", friendship == null ? "none" : friendship.from.equals(self) ? "outgoing" : "incoming");
    }

    JSONObject friends(String self) throws JSONException {
        JSONArray list = new JSONArray();
        for (Friendship friendship : friendships.values()) {
            if (!friendship.from.equals(self) && !friendship.to.equals(self)) continue;
            String other = friendship.from.equals(self) ? friendship.to : friendship.from;
            JSONObject person = person(self, other);
            list.put(new JSONObject().put("username", other).put("status", person.get("relationship")).put("direction", person.get("direction")));
        }
        return new JSONObject().put("friends", list);
    }

    JSONObject request(String self, String name) throws JSONException {
        String other = user(name).name;
        if (other.equals(self)) throw new Refusal(400, "You can't add yourself.");
        if (blockedEitherWay(self, other)) throw new Refusal(403, "You can't send a friend request to this user.");
        Friendship friendship = friendships.get(pair(self, other));
        if (friendship == null || friendship.status.equals("declined") && friendship.to.equals(self)) {
            friendships.put(pair(self, other), new Friendship(self, other, "pending"));
        } else if (friendship.status.equals("pending") && friendship.to.equals(self)) {
            friendship.status = "accepted";
        } else if (friendship.status.equals("declined")) {
            throw new Refusal(409, "Your friend request was declined.");
        }
        changed(self, other);
        notice(other, "friend", self);
        return status(self, other);
    }

    JSONObject respond(String self, String name, boolean accept) throws JSONException {
        String other = user(name).name;
        Friendship friendship = friendships.get(pair(self, other));
        if (friendship == null || !friendship.status.equals("pending") || !friendship.to.equals(self))
            throw new Refusal(409, "There is no friend request to answer.");
        friendship.status = accept ? "accepted" : "declined";
        changed(self, other);
        return status(self, other);
    }

    JSONObject status(String self, String other) throws JSONException {
        JSONObject person = person(self, other);
        return new JSONObject().put("status", person.get("relationship")).put("direction", person.get("direction"));
    }

    void changed(String... names) { event("friends_changed", names); }

    JSONArray blocked(String self) {
        JSONArray list = new JSONArray();
        for (String block : blocks) if (block.startsWith(self + ">")) list.put(block.substring(self.length() + 1));
        return list;
    }

    JSONObject block(String self, String other, boolean blocking) throws JSONException {
        if (other.equals(self)) throw new Refusal(400, "You can't block yourself.");
        if (blocking) { blocks.add(self + ">" + other); friendships.remove(pair(self, other)); }
        else blocks.remove(self + ">" + other);
        changed(self, other);
        event("discovery_changed", self, other);
        return new JSONObject().put("blocked", blocked(self));
    }

    // Profile and Discover.

    JSONObject displayName(String self, String name) throws JSONException {
        String trimmed = name.trim();
        int length = trimmed.codePointCount(0, trimmed.length());
        if (length < 1 || length > 48) throw new Refusal(400, "Use a display name of 1–48 characters.");
        user(self).displayName = trimmed;
        discoveryChanged(self);
        return new JSONObject().put("displayName", trimmed);
    }

    static JSONObject location(User user) throws JSONException {
        return new JSONObject().put("area", user.place == null ? "" : user.place.area()).put("hasLocation", user.place != null)
                .put("discoveryEnabled", user.discoverable)
                .put("nextChangeAt", user.nextChangeAt == null ? JSONObject.NULL : user.nextChangeAt.toString());
    }

    /** Saves a resolved area; a different area is refused until nextChangeAt. */
    JSONObject place(User user, JSONObject body) throws JSONException {
        Places.Place chosen = places.candidate(body.optString("candidateToken"));
        if (user.place != null && !user.place.equals(chosen) && user.nextChangeAt != null && Instant.now().isBefore(user.nextChangeAt))
            throw new Refusal(409, "You can choose a different area after " + user.nextChangeAt + ".");
        if (!chosen.equals(user.place)) user.nextChangeAt = Instant.now().plus(Duration.ofDays(1));
        user.place = chosen;
        user.discoverable = body.optBoolean("discoveryEnabled");
        discoveryChanged(user.name);
        return location(user);
    }

    JSONObject discoverable(User user, boolean enabled) throws JSONException {
        if (user.place == null) throw new Refusal(409, "Choose your area first.");
        user.discoverable = enabled;
        discoveryChanged(user.name);
        return location(user);
    }

    JSONObject unplace(User user) throws JSONException {
        user.place = null;
        user.discoverable = false;
        discoveryChanged(user.name);
        return location(user);
    }

    /** Tells everyone who can use Discover, besides the one whose profile changed. */
    void discoveryChanged(String changed) {
        for (User user : users.values()) if (user.discoverable && !user.name.equals(changed)) event("discovery_changed", user.name);
    }

    static final int PAGE = 10;

    /** Discoverable people within the radius, nearest first, a page at a time. */
    JSONObject discovery(String self, int radius, String cursor) throws JSONException {
        User me = user(self);
        if (me.place == null || !me.discoverable) throw new Refusal(409, "Turn on Discover to see people nearby.");
        List<User> near = new ArrayList<>();
        for (User other : users.values())
            if (other != me && other.place != null && other.discoverable && !blockedEitherWay(self, other.name)
                    && Places.miles(me.place, other.place) <= radius) near.add(other);
        near.sort(java.util.Comparator.comparingDouble((User other) -> Places.miles(me.place, other.place)).thenComparing(other -> other.name));
        int from = cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        JSONArray people = new JSONArray();
        for (int i = from; i < Math.min(near.size(), from + PAGE); i++) {
            User other = near.get(i);
            JSONObject relation = person(self, other.name);
            people.put(new JSONObject().put("username", other.name).put("displayName", other.displayName)
                    .put("area", other.place.area()).put("distanceRange", Places.range(Places.miles(me.place, other.place)))
                    .put("relationship", relation.get("relationship")).put("direction", relation.get("direction")));
        }
        return new JSONObject().put("people", people).put("nextCursor", from + PAGE < near.size() ? Integer.toString(from + PAGE) : "")
                .put("limited", false);
    }

    // Images and profile photos.

    /** While above 0, signed-in API calls answer 503 as during an outage; each answer counts one down. */
    public volatile int outage;

    /** While above 0, image downloads answer 503 as during an outage; each answer counts one down. */
    public volatile int imagesUnavailable;

    static String imageType(byte[] bytes) {
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff) return "image/jpeg";
        if (bytes.length >= 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') return "image/png";
        if (bytes.length >= 6 && new String(bytes, 0, 6, StandardCharsets.US_ASCII).matches("GIF8[79]a")) return "image/gif";
        return null;
    }

    JSONObject image(String self, String recipient, RecordedRequest request) throws JSONException {
        if (request.getBodySize() > 5 * 1024 * 1024) throw new Refusal(413, "Choose an image up to 5 MB");
        byte[] bytes = request.getBody().readByteArray();
        String type = imageType(bytes);
        if (type == null) throw new Refusal(415, "Choose a JPG, PNG or GIF image");
        Message message = deliver(self, user(recipient).name, type.equals("image/gif") ? "GIF" : "Photo", type, bytes);
        return new JSONObject().put("messageId", message.id).put("image", new JSONObject().put("mimeType", type));
    }

    /** A message that only its two people may read. */
    Message readable(String self, long id) {
        for (Message message : messages)
            if (message.id == id && (message.sender.equals(self) || message.recipient.equals(self))) return message;
        throw new Refusal(404, "Message not found");
    }

    MockResponse imageBytes(String self, HttpUrl url) {
        Message message = readable(self, Long.parseLong(param(url, "id", "0")));
        if (message.image == null) throw new Refusal(404, "No image");
        if (imagesUnavailable > 0) { imagesUnavailable--; return json(503, error("Images are unavailable for a moment")); }
        return new MockResponse().setHeader("Content-Type", message.mimeType).setBody(new okio.Buffer().write(message.image));
    }

    JSONObject photo(String self, User owner, String knownId) throws JSONException {
        if (!owner.name.equals(self) && blockedEitherWay(self, owner.name)) throw new Refusal(404, "Username not found");
        JSONObject value = new JSONObject().put("enabled", true).put("photoId", owner.photoId);
        if (owner.photo == null) return value;
        boolean unchanged = owner.photoId.equals(knownId);
        value.put("unchanged", unchanged);
        return unchanged ? value : value.put("photo", Base64.getEncoder().encodeToString(owner.photo));
    }

    /** Stores a 256x256 JPEG as the user's photo, or removes it; friends are told. */
    JSONObject setPhoto(User user, byte[] jpeg) throws JSONException {
        if (jpeg != null) {
            java.awt.image.BufferedImage image = null;
            try { image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg)); } catch (java.io.IOException ignored) { }
            if (!"image/jpeg".equals(imageType(jpeg)) || image == null || image.getWidth() != 256 || image.getHeight() != 256)
                throw new Refusal(415, "Choose a JPG or PNG profile photo");
        }
        user.photo = jpeg;
        user.photoId = jpeg == null ? "" : randomId();
        for (Friendship friendship : friendships.values())
            if (friendship.status.equals("accepted") && (friendship.from.equals(user.name) || friendship.to.equals(user.name)))
                event("profiles_changed", friendship.from.equals(user.name) ? friendship.to : friendship.from);
        return photo(user.name, user, "");
    }

    // Messages and receipts.

    JSONObject json(Message message) throws JSONException {
        JSONObject value = new JSONObject().put("id", message.id).put("senderUsername", message.sender)
                .put("recipientUsername", message.recipient).put("body", message.body).put("createdAt", message.createdAt);
        if (message.mimeType != null) value.put("image", new JSONObject().put("mimeType", message.mimeType));
        return value;
    }

    static boolean between(Message message, String a, String b) {
        return message.sender.equals(a) && message.recipient.equals(b) || message.sender.equals(b) && message.recipient.equals(a);
    }

    /** Stores a message that the sender may send, and delivers it to the recipient's sockets. */
    Message deliver(String sender, String recipient, String body, String mimeType, byte[] image) throws JSONException {
        user(recipient);
        if (!friends(sender, recipient) || blockedEitherWay(sender, recipient))
            throw new Refusal(403, "You can message only accepted friends.");
        Message message = new Message(nextMessageId++, sender, recipient, body, mimeType, image);
        messages.add(message);
        for (Live live : live(recipient)) live.send(new JSONObject().put("type", "message").put("message", json(message)));
        if (!recipient.equals(sender)) notice(recipient, "message", sender);
        return message;
    }

    JSONObject conversations(String self) throws JSONException {
        Map<String, Message> last = new LinkedHashMap<>();
        for (Message message : messages) {
            if (message.sender.equals(self)) last.put(message.recipient, message);
            else if (message.recipient.equals(self)) last.put(message.sender, message);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Message> entry : last.entrySet()) {
            long read = readThrough.getOrDefault(self + ">" + entry.getKey(), 0L);
            int unread = 0;
            for (Message message : messages)
                if (message.sender.equals(entry.getKey()) && message.recipient.equals(self) && message.id > read) unread++;
            list.put(new JSONObject().put("username", entry.getKey()).put("lastMessage", json(entry.getValue())).put("unread", unread));
        }
        return new JSONObject().put("conversations", list);
    }

    /** The newest page of up to 100 messages before an id, oldest first. */
    JSONObject history(String self, String peer, long before) throws JSONException {
        List<Message> page = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && page.size() < 100; i--) {
            Message message = messages.get(i);
            if (message.id < before && between(message, self, peer)) page.add(0, message);
        }
        JSONArray list = new JSONArray();
        for (Message message : page) list.put(json(message));
        return new JSONObject().put("messages", list);
    }

    JSONObject receipts(String self, String peer) throws JSONException {
        return new JSONObject().put("incomingReadThrough", readThrough.getOrDefault(self + ">" + peer, 0L))
                .put("outgoingReadThrough", readThrough.getOrDefault(peer + ">" + self, 0L));
    }

    /** Moves the reader's read point forward, never past the newest message from that peer. */
    JSONObject read(String self, JSONObject body) throws JSONException {
        String peer = user(body.getString("username")).name;
        long newest = 0;
        for (Message message : messages) if (message.sender.equals(peer) && message.recipient.equals(self)) newest = message.id;
        long through = Math.min(body.getLong("throughMessageId"), newest);
        readThrough.merge(self + ">" + peer, through, Math::max);
        event("receipts_changed", peer);
        return receipts(self, peer);
    }

    // The socket.

    Set<Live> live(String username) { return sockets.computeIfAbsent(username, name -> new CopyOnWriteArraySet<>()); }

    void event(String type, String... names) {
        for (String name : Set.of(names)) for (Live live : live(name)) {
            try { live.send(new JSONObject().put("type", type)); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        }
    }

    void closeSockets(Session session) {
        for (Live live : live(session.username)) if (live.session == session && live.socket != null) live.socket.close(1008, "Session ended");
    }

    // Push.

    /** Queues a notice for the recipient's devices, unless the recipient muted the sender. */
    void notice(String recipient, String kind, String from) {
        if (!muted.contains(recipient + ">" + from)) notices.add(new Notice(nextEventId++, recipient, kind, from));
    }

    JSONObject mute(String self, String peer, boolean mute) throws JSONException {
        if (mute) muted.add(self + ">" + peer); else muted.remove(self + ">" + peer);
        return new JSONObject().put("muted", mute);
    }

    /** Binds an installation; a registration older than the stored one is refused. */
    JSONObject register(String self, JSONObject body) throws JSONException {
        String installation = body.getString("installationId");
        if (!installation.matches("[A-Za-z0-9_-]{43}")) throw new Refusal(400, "Malformed installation");
        Device device = devices.get(installation);
        if (device != null && device.owner.equals(self) && body.getLong("version") < device.version)
            throw new Refusal(409, "A newer registration exists");
        if (device == null || !device.owner.equals(self)) {
            device = new Device(installation, self, nextEventId - 1);
            devices.put(installation, device);
        }
        device.fcmToken = body.getString("fcmToken");
        device.version = body.getLong("version");
        device.announcements = body.optBoolean("announcements");
        return new JSONObject().put("bindingId", device.bindingId);
    }

    Device device(String self, String installation, String binding) {
        Device device = devices.get(installation);
        if (device == null || !device.owner.equals(self) || binding != null && !device.bindingId.equals(binding))
            throw new Refusal(404, "This device is not registered");
        return device;
    }

    static final int NOTICES = 20;

    /** Notices since binding, newest first, a page before an event id; unacknowledged announcements. */
    JSONObject pending(Device device, long before) throws JSONException {
        JSONArray page = new JSONArray();
        long last = 0;
        for (int i = notices.size() - 1; i >= 0 && page.length() < NOTICES; i--) {
            Notice notice = notices.get(i);
            if (!notice.recipient().equals(device.owner) || notice.eventId() <= device.boundAfter || notice.eventId() >= before) continue;
            page.put(new JSONObject().put("kind", notice.kind()).put("username", notice.username()).put("eventId", notice.eventId()));
            last = notice.eventId();
        }
        JSONArray news = new JSONArray();
        for (Announcement announcement : announcements)
            if (!device.acknowledged.contains(announcement.reference()) && (announcement.test() || device.announcements))
                news.put(new JSONObject().put("id", announcement.id()).put("publicId", announcement.publicId())
                        .put("reference", announcement.reference()).put("title", announcement.title()).put("body", announcement.body())
                        .put("action", announcement.action()).put("test", announcement.test()));
        return new JSONObject().put("notices", page).put("announcements", news).put("nextBefore", page.length() == NOTICES ? last : 0);
    }

    /** The operator's call: an announcement for every device that allows them (test ones for all). */
    public synchronized void announce(String title, String body, String action, boolean test) {
        announcements.add(new Announcement(announcements.size() + 1, randomId(), randomId(), title, body, action, test));
    }

    /** The binding the server holds for an installation, or null. */
    public synchronized String binding(String installationId) {
        Device device = devices.get(installationId);
        return device == null ? null : device.bindingId;
    }

    /** Whether the installation's device acknowledged every announcement. */
    public synchronized boolean acknowledged(String installationId) {
        Device device = devices.get(installationId);
        for (Announcement announcement : announcements)
            if (device == null || !device.acknowledged.contains(announcement.reference())) return false;
        return true;
    }

    MockResponse socket(Session session, long after) {
        Live live = new Live(session);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                synchronized (TalqServer.this) {
                    live.socket = socket;
                    live(session.username).add(live);
                    try {
                        live.send(new JSONObject().put("type", "ready").put("typingSupported", true));
                        // A device that has seen no live message yet (after 0) loads history instead.
                        for (Message message : messages)
                            if (after > 0 && message.id > after && (message.sender.equals(session.username) || message.recipient.equals(session.username)))
                                live.send(new JSONObject().put("type", "message").put("message", json(message)));
                    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
                }
            }
            @Override public void onMessage(WebSocket socket, String text) {
                synchronized (TalqServer.this) {
                    JSONObject event = null;
                    try {
                        event = new JSONObject(text);
                        if (session.ended || !session.expiresAt.isAfter(Instant.now())) { socket.close(1008, "Session ended"); return; }
                        String recipient = event.optString("recipient");
                        if (event.optString("type").equals("typing")) {
                            if (friends(session.username, recipient) && !recipient.equals(session.username))
                                for (Live other : live(recipient)) other.send(new JSONObject().put("type", "typing")
                                        .put("username", session.username).put("active", event.optBoolean("active")));
                        } else if (event.optString("type").equals("send")) {
                            String body = event.optString("body");
                            if (body.trim().isEmpty() || body.codePointCount(0, body.length()) > 4000)
                                throw new Refusal(400, "Write a message containing 1–4000 characters.");
                            Message message = deliver(session.username, recipient, body, null, null);
                            live.send(new JSONObject().put("type", "sent").put("requestId", event.optString("requestId")).put("messageId", message.id));
                        }
                    } catch (Refusal refusal) {
                        try {
                            live.send(new JSONObject().put("type", "error").put("requestId", event == null ? "" : event.optString("requestId"))
                                    .put("status", refusal.status).put("error", refusal.getMessage()));
                        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
                    } catch (JSONException malformed) {
                        socket.close(1003, "Malformed event");
                    }
                }
            }
            @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
            @Override public void onClosed(WebSocket socket, int code, String reason) { gone(); }
            @Override public void onFailure(WebSocket socket, Throwable error, Response response) { gone(); }
            private void gone() { synchronized (TalqServer.this) { live(session.username).remove(live); } }
        });
    }

    // Plumbing.

    static JSONObject body(RecordedRequest request) throws JSONException {
        String text = request.getBody().readString(StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static String param(HttpUrl url, String name, String fallback) {
        String value = url.queryParameter(name);
        return value == null ? fallback : value;
    }

    static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
