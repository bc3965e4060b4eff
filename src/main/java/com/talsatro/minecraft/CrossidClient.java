/*
 * Wraps the Crossid HTTP API as asynchronous calls that resolve to the answer's JSON object.
 * status, lookup, link and unlink only pick a method, a path under apiUrl and an optional body.
 * send adds the bearer key. A transport error or a non-2xx status fails the future with a
 * CrossidException that carries the HTTP status, or 0 when nothing answered.
 */
package com.talsatro.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** The Crossid HTTP API; a failed call fails with a {@link CrossidException}. */
final class CrossidClient {

    private final HttpClient http = HttpClient.newHttpClient();
    private final String apiUrl;
    private final String apiKey;

    CrossidClient(String apiUrl, String apiKey) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
    }

    CompletableFuture<JsonObject> status() {
        return send("GET", "/v1/status", null);
    }

    CompletableFuture<JsonObject> lookup(UUID uuid) {
        return send("GET", "/v1/minecraft/" + uuid, null);
    }

    CompletableFuture<JsonObject> link(UUID uuid, String username, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("username", username);
        return send("POST", "/v1/minecraft/" + uuid + "/link", body);
    }

    CompletableFuture<JsonObject> unlink(String linkId) {
        return send("DELETE", "/v1/links/" + linkId, null);
    }

    private CompletableFuture<JsonObject> send(String method, String path, JsonObject body) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl + path))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body.toString()))
                .build();
        // Throwing inside handle fails the returned future, and later stages receive the
        // CrossidException wrapped in a CompletionException, so callers read getCause().
        return http.sendAsync(request, BodyHandlers.ofString()).handle((response, error) -> {
            if (error != null) throw new CrossidException("Couldn't reach Crossid at " + apiUrl + ".", 0);
            // The body is parsed before the status check, so error answers must be JSON objects
            // too; a body that is not an object fails the future with the parser's exception
            // instead.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            int status = response.statusCode();
            // Any 2xx status counts as success: 200 / 100 == 2, while 401 / 100 == 4 goes on to
            // the error path.
            if (status / 100 == 2) return json;
            String message = CrossidService.string(json, "error");
            throw new CrossidException(message != null ? message : "Crossid answered HTTP " + status + ".", status);
        });
    }
}
