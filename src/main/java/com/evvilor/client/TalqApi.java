/*
 * Wraps one OkHttp client for the app's JSON API and image uploads, and reports every outcome
 * asynchronously through the Result callback. The public methods build a request against an
 * Endpoint route and add a bearer token where one is given. They all go through enqueue, which
 * maps transport failures to status 0 and non-2xx responses to user-facing messages. Callbacks run
 * on OkHttp's background dispatcher threads, not the main thread.
 */
package com.evvilor.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class TalqApi {
    /**
     * Exactly one of response and error is non-null. status is 0 when no usable HTTP response was
     * read.
     */
    interface Result { void done(@Nullable JSONObject response, int status, @Nullable String error); }

    /**
     * Redirects are not followed, so a 3xx comes back as an unsuccessful response. The ping
     * interval only applies to HTTP/2 and web socket connections.
     */
    final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false)
        .pingInterval(20, TimeUnit.SECONDS)
        .build();

    /**
     * Sends a POST with JSON when body is non-null and a GET otherwise. A null token sends no
     * Authorization header.
     */
    void request(Endpoint endpoint, String path, JSONObject body, String token, Result result) {
        request(endpoint.route(path), body, token, result);
    }

    void get(Endpoint endpoint, String path, Map<String, String> query, String token, Result result) {
        HttpUrl.Builder url = endpoint.route(path).newBuilder();
        // HttpUrl encodes each query name and value, so callers pass raw strings.
        query.forEach(url::addQueryParameter);
        request(url.build(), null, token, result);
    }

    private void request(HttpUrl url, @Nullable JSONObject body, @Nullable String token, Result result) {
        Request.Builder request = new Request.Builder().url(url);
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (body != null) request.post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")));
        enqueue(request, result);
    }

    void uploadImage(Endpoint endpoint, String recipient, byte[] data, String type, String token, Result result) {
        // The recipient goes in the username query parameter. type must be a valid media type,
        // because MediaType.get throws on an invalid one before anything is sent.
        HttpUrl url = endpoint.route("images").newBuilder().addQueryParameter("username", recipient).build();
        enqueue(new Request.Builder().url(url).header("Authorization", "Bearer " + token)
            .post(RequestBody.create(data, MediaType.get(type))), result);
    }

    void uploadProfilePhoto(Endpoint endpoint, byte[] data, String token, Result result) {
        enqueue(new Request.Builder().url(endpoint.route("profile/photo"))
            .header("Authorization", "Bearer " + token)
            .put(RequestBody.create(data, MediaType.get("image/jpeg"))), result);
    }

    /**
     * Accepts any HTTP method. OkHttp throws if a method that needs a body, such as POST or PUT,
     * gets null, or if GET or HEAD gets a body.
     */
    void method(Endpoint endpoint, String path, String method, @Nullable JSONObject body, String token, Result result) {
        enqueue(new Request.Builder().url(endpoint.route(path)).header("Authorization", "Bearer " + token)
            .method(method, body == null ? null : RequestBody.create(body.toString(),
                MediaType.get("application/json; charset=utf-8"))), result);
    }

    private void enqueue(Request.Builder request, Result result) {
        client.newCall(request.build()).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                // SSL failures get a certificate message, and every other I/O failure gets a
                // connectivity message.
                String message = exception instanceof SSLException
                    ? "The server's HTTPS certificate could not be verified. Check IIS HTTPS setup."
                    : "Cannot reach TALQ. Check your internet connection and try again.";
                result.done(null, 0, message);
            }
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try (Response closeable = response) {
                    // A missing body becomes empty text, which then fails JSON parsing below.
                    String raw = closeable.body() == null ? "" : closeable.body().string();
                    JSONObject payload;
                    // A body that is not a JSON object, such as an empty body or an HTML error
                    // page, is reported with its status code and a generic message before the
                    // status is even checked.
                    try { payload = new JSONObject(raw); } catch (JSONException exception) {
                        result.done(null, closeable.code(), "TALQ is temporarily unavailable. Please contact the server operator.");
                        return;
                    }
                    if (!closeable.isSuccessful()) {
                        // The default text depends on the status. For example, a 500 gives the
                        // "could not complete the request (HTTP 500)" text.
                        String message = switch (closeable.code()) {
                            case 401 -> "Username or password is incorrect, or this session has ended.";
                            case 409 -> "That username is unavailable. Please choose another.";
                            case 404 -> "Account or service not found. Check the recipient username or contact the server operator.";
                            case 429 -> "Too many attempts. Wait a minute and try again.";
                            default -> "TALQ could not complete the request (HTTP " + closeable.code() + ").";
                        };
                        // These statuses carry a server-provided message worth showing
                        if (closeable.code() == 400 || closeable.code() == 403 || closeable.code() == 409
                                || closeable.code() == 429 || closeable.code() == 503 || closeable.code() == 413
                                || closeable.code() == 415) message = payload.optString("error", message);
                        // Example: a 429 whose JSON has an error field shows that field's text,
                        // and without one it keeps the wait-a-minute message. A 401 or 404 always
                        // shows the local text.
                        result.done(null, closeable.code(), message);
                        return;
                    }
                    result.done(payload, closeable.code(), null);
                } catch (IOException exception) {
                    // Reading the body can fail partway through. That is reported as status 0,
                    // like a transport failure, even though a status code had arrived.
                    result.done(null, 0, "The connection was interrupted. Check your connection and try again.");
                }
            }
        });
    }
}
