package com.talsatro.minecraft.api;

import java.util.Optional;
import java.util.UUID;

/**
 * A resolved link between a Minecraft account and a Discord and/or Roblox identity.
 *
 * <p>An instance always describes <em>something</em> — {@link #linked()} is simply {@code false}
 * for players with no link, which still carry their Minecraft UUID. Fields that don't apply to a
 * given platform are {@code null}; the {@link #discord()} and {@link #roblox()} accessors return
 * the name, or the id if no name is known.
 */
public final class CrossidLink {

    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final boolean linked;
    private final UUID minecraftUuid;
    private final String minecraftName;
    private final String discordId;
    private final String discordName;
    private final String robloxId;
    private final String robloxName;

    /**
     * No fields are validated, so a linked instance may still have every identity field null.
     */
    public CrossidLink(boolean linked, UUID minecraftUuid, String minecraftName, String discordId,
                       String discordName, String robloxId, String robloxName) {
        this.linked = linked;
        this.minecraftUuid = minecraftUuid;
        this.minecraftName = minecraftName;
        this.discordId = discordId;
        this.discordName = discordName;
        this.robloxId = robloxId;
        this.robloxName = robloxName;
    }

    /**
     * Every identity field is null, so discord() and roblox() come back empty.
     */
    public static CrossidLink notLinked(UUID minecraftUuid) {
        return new CrossidLink(false, minecraftUuid, null, null, null, null, null);
    }

    public boolean linked() { return linked; }

    /** The player's Minecraft UUID. */
    public UUID minecraftUuid() { return minecraftUuid; }

    public String minecraftName() { return minecraftName; }

    public String discordId() { return discordId; }

    public String discordName() { return discordName; }

    public String robloxId() { return robloxId; }

    public String robloxName() { return robloxName; }

    /** The Discord name, or the Discord id if no name is known. */
    public Optional<String> discord() {
        // Returns an empty Optional only when both the name and the id are null.
        return Optional.ofNullable(discordName != null ? discordName : discordId);
    }

    /** The Roblox name, or the Roblox id if no name is known. */
    public Optional<String> roblox() {
        return Optional.ofNullable(robloxName != null ? robloxName : robloxId);
    }

    /** Whether the player has a Roblox account attached to the link. */
    public boolean hasRoblox() {
        // Only the id counts here, so a link carrying a Roblox name without an id reports false.
        return robloxId != null;
    }

    @Override
    public String toString() {
        // Prints ids only, leaving out names.
        return "CrossidLink{linked=" + linked + ", minecraft=" + minecraftUuid
                + ", discord=" + discordId + ", roblox=" + robloxId + "}";
    }
}
