/*
 * Caches each player's link result for a limited time and merges concurrent lookups for the same
 * UUID into one shared request. A lookup first checks the cache and then asks the plugin's client.
 * When the request finishes, a success is parsed and cached; a failure sets a per-player pause
 * that only prefetch respects. All three maps are concurrent, so lookups, prefetches and
 * placeholder reads may come from any thread.
 */
package com.talsatro.minecraft;

import com.talsatro.minecraft.api.CrossidApi;
import com.talsatro.minecraft.api.CrossidLink;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached, de-duplicated lookups against the Crossid API.
 */
public final class CrossidService implements CrossidApi {

    /**
     * Length of the pause after a failed request: 30 seconds, during which prefetch skips the
     * player. Direct lookups ignore it.
     */
    private static final long BACKOFF_MS = 30_000;

    private final CrossidPlugin plugin;

    private static final class Entry {
        final CrossidLink link;
        final long expiresAt;
        Entry(CrossidLink link, long expiresAt) {
            this.link = link;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Expired entries are removed only when cached() reads them, not on a timer.
     */
    private final Map<UUID, Entry> cache = new ConcurrentHashMap<>();
    /**
     * Holds the pending request per UUID; each entry is removed by its own completion handler.
     */
    private final Map<UUID, CompletableFuture<CrossidLink>> inflight = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which prefetch will not start a request for that player.
     */
    private final Map<UUID, Long> backoffUntil = new ConcurrentHashMap<>();

    CrossidService(CrossidPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CompletableFuture<CrossidLink> lookup(UUID uuid) {
        CrossidLink hit = cached(uuid);
        if (hit != null) return CompletableFuture.completedFuture(hit);

        CrossidClient client = plugin.client();
        if (client == null) {
            CompletableFuture<CrossidLink> failed = new CompletableFuture<>();
            failed.completeExceptionally(unavailable());
            return failed;
        }
        // computeIfAbsent hands a second caller the same pending future instead of a new request.
        // Once that future completes, its entry is removed, so the next cache miss starts a fresh
        // request.
        return inflight.computeIfAbsent(uuid, id -> client.lookup(id)
                .thenApply(json -> {
                    // parse stores id as the link's UUID, so put() caches the result under the
                    // same key that was looked up.
                    CrossidLink link = parse(id, json);
                    put(link);
                    return link;
                })
                .whenComplete((link, error) -> {
                    inflight.remove(id);
                    // After a failed lookup, prefetches for this player pause for a while.
                    if (error != null) backoffUntil.put(id, System.currentTimeMillis() + BACKOFF_MS);
                    else backoffUntil.remove(id);
                })
        );
    }

    /** Why there is no client. */
    CrossidException unavailable() {
        // A rejected key reports status 401; a missing configuration reports 0.
        return plugin.isKeyRejected()
                ? new CrossidException("The Crossid API key was rejected.", 401)
                : new CrossidException("Crossid isn't configured.", 0);
    }

    /** Best-effort prefetch; failures are swallowed. */
    void prefetch(UUID uuid) {
        // Skips the request when a fresh entry exists or one is already pending.
        if (cached(uuid) != null || inflight.containsKey(uuid)) return;
        Long until = backoffUntil.get(uuid);
        if (until != null && until > System.currentTimeMillis()) return;
        // The result is discarded, and exceptionally maps a failure to null. The backoff is still
        // recorded by lookup's completion handler.
        lookup(uuid).exceptionally(error -> null);
    }

    @Override
    public CrossidLink cached(UUID uuid) {
        Entry entry = cache.get(uuid);
        if (entry == null) return null;
        // The comparison is strict, so an entry is still served at exactly its expiresAt.
        if (entry.expiresAt < System.currentTimeMillis()) {
            cache.remove(uuid);
            return null;
        }
        return entry.link;
    }

    @Override
    public boolean isConnected() {
        return plugin.isConnected();
    }

    void put(CrossidLink link) {
        // Example: cache-seconds 5 gives max(10, 5) = 10, which is 10000 ms. The default of 300
        // gives 300000 ms.
        long ttl = Math.max(10, plugin.getConfig().getLong("cache-seconds", 300)) * 1000L;
        cache.put(link.minecraftUuid(), new Entry(link, System.currentTimeMillis() + ttl));
    }

    void invalidate(UUID uuid) {
        cache.remove(uuid);
    }

    /**
     * Pending requests are left in place, so one that finishes after this call still adds its
     * result to the cache.
     */
    void clear() {
        cache.clear();
        backoffUntil.clear();
    }

    // ---- JSON parsing -------------------------------------------------

    static CrossidLink parse(UUID uuid, JsonObject json) {
        // A missing or non-primitive "linked" value counts as false, giving an unlinked result.
        if (!bool(json, "linked")) return CrossidLink.notLinked(uuid);
        JsonObject mc = object(json, "minecraft");
        JsonObject discord = object(json, "discord");
        JsonObject roblox = object(json, "roblox");
        String robloxName = string(roblox, "username");
        // Falls back to display_name when username is absent or not a primitive.
        if (robloxName == null) robloxName = string(roblox, "display_name");
        return new CrossidLink(true, uuid,
                string(mc, "username"),
                string(discord, "user_id"),
                string(discord, "username"),
                string(roblox, "user_id"),
                robloxName);
    }

    static String linkId(JsonObject json) {
        return string(json, "link_id");
    }

    private static boolean bool(JsonObject json, String key) {
        // Each helper tolerates a null object and returns null or false for a missing key or the
        // wrong JSON type. A missing section therefore just yields null fields.
        JsonElement el = json == null ? null : json.get(key);
        return el != null && el.isJsonPrimitive() && el.getAsBoolean();
    }

    static JsonObject object(JsonObject json, String key) {
        JsonElement el = json == null ? null : json.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    static String string(JsonObject json, String key) {
        JsonElement el = json == null ? null : json.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }
}
