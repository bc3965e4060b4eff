package com.talsatro.minecraft.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The public surface other plugins build against.
 *
 * <pre>{@code
 * CrossidApi crossid = CrossidApi.get();
 * crossid.lookup(uuid).thenAccept(link -> {
 *     if (link.linked()) { ... }
 * });
 * }</pre>
 *
 * Obtained from Bukkit's service registry; {@link #get()} returns {@code null} while no provider
 * is registered.
 */
public interface CrossidApi {

    /** Resolves the link for a player, hitting the network only on a cache miss. */
    CompletableFuture<CrossidLink> lookup(UUID uuid);

    /**
     * The cached link for a player, without touching the network. Returns {@code null} if it isn't
     * cached or has expired.
     */
    CrossidLink cached(UUID uuid);

    /** Whether the plugin is connected to the Crossid API. */
    boolean isConnected();

    /** The registered Crossid API, or {@code null} if none is registered. */
    static CrossidApi get() {
        // The registry is queried on every call, so this reflects whatever provider is registered
        // at the time.
        RegisteredServiceProvider<CrossidApi> provider =
                Bukkit.getServicesManager().getRegistration(CrossidApi.class);
        return provider == null ? null : provider.getProvider();
    }
}
