/*
 * Answers PlaceholderAPI requests from the link cache only, never waiting on the network. On a
 * cache miss it starts a background prefetch and returns a default value, so later requests see
 * real data once the lookup lands.
 */
package com.talsatro.minecraft;

import com.talsatro.minecraft.api.CrossidLink;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion exposing a player's link details.
 */
final class Placeholders extends PlaceholderExpansion {

    private final CrossidPlugin plugin;

    Placeholders(CrossidPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return "crossid"; }
    @Override public String getAuthor() { return "Crossid"; }
    @Override public String getVersion() { return plugin.version(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) return "";
        CrossidLink link = plugin.service().cached(player.getUniqueId());
        if (link == null) {
            // Example: the first "discord" request returns "" and starts a fetch. Once that fetch
            // caches the link, the same request returns the name.
            plugin.service().prefetch(player.getUniqueId());
            // Not cached yet: fetch in the background and answer as unlinked for now.
            return "linked".equals(params) ? "false" : "";
        }
        // Any other parameter gets null rather than "", unlike an absent value for a known
        // parameter.
        switch (params) {
            case "linked":     return String.valueOf(link.linked());
            case "discord":    return nz(link.discordName());
            case "discord_id": return nz(link.discordId());
            case "roblox":     return nz(link.robloxName());
            case "roblox_id":  return nz(link.robloxId());
            default:           return null;
        }
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
