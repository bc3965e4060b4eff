/*
 * Runs configured console commands when a player links or unlinks. Each command line has player,
 * UUID and Discord values filled in, then is dispatched through MainThread. With first-link-only
 * enabled, a player's UUID string is recorded in a set loaded from data.yml and written back on
 * each new entry. Link commands then run at most once per UUID across restarts.
 */
package com.talsatro.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Configured console commands run when a player links or unlinks, scheduled through
 * {@link MainThread}.
 */
final class Rewards {

    private final CrossidPlugin plugin;
    private final File file;
    /**
     * Loaded once in the constructor; onLink synchronizes on this set before it reads or writes
     * it.
     */
    private final Set<String> rewarded = new HashSet<>();

    Rewards(CrossidPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
        if (file.exists()) {
            rewarded.addAll(YamlConfiguration.loadConfiguration(file).getStringList("rewarded"));
        }
    }

    /** Fired when a player links. {@code discord}/{@code discordId} populate the template so a link command can name who linked. */
    void onLink(Player player, String discord, String discordId) {
        List<String> commands = plugin.getConfig().getStringList("rewards.on-link");
        if (commands.isEmpty()) return;

        String uuid = player.getUniqueId().toString();
        // first-link-only defaults to true. add returns false for a UUID already recorded, which
        // skips the rewards.
        if (plugin.getConfig().getBoolean("rewards.first-link-only", true)) {
            synchronized (rewarded) {
                // The UUID is recorded and saved before the commands are scheduled, so it stays
                // recorded even if dispatching them later fails.
                if (!rewarded.add(uuid)) return;
                save();
            }
        }
        run(commands, player.getName(), player.getUniqueId(), discord, discordId);
    }

    void onUnlink(Player player) {
        List<String> commands = plugin.getConfig().getStringList("rewards.on-unlink");
        if (commands.isEmpty()) return;
        run(commands, player.getName(), player.getUniqueId(), "", "");
    }

    private void run(List<String> commands, String name, UUID uuid, String discord, String discordId) {
        // Values are sanitized before scheduling. The UUID string is passed unchanged.
        String playerArg = argument(name);
        String discordArg = argument(discord);
        String discordIdArg = argument(discordId);
        MainThread.run(plugin, () -> {
            for (String command : commands) {
                // Example: "give {player} diamond" with name "Steve" becomes "give Steve diamond".
                // A null value fills in as an empty string.
                String line = Messages.fill(command,
                        "player", playerArg,
                        "uuid", uuid.toString(),
                        "discord", discordArg,
                        "discord_id", discordIdArg);
                // Only one leading slash is removed, so "/say hi" becomes "say hi".
                if (line.startsWith("/")) line = line.substring(1);
                // Lines that are blank after substitution are skipped rather than dispatched.
                if (line.trim().isEmpty()) continue;
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            }
        });
    }

    /** Keeps a substituted value to a single command argument by dropping whitespace and control characters. */
    private static String argument(String value) {
        // Null passes through, and fill then replaces it with "". Example: "Some Name\n" becomes
        // "SomeName".
        if (value == null) return null;
        StringBuilder out = new StringBuilder(value.length());
        value.codePoints()
                .filter(c -> !Character.isWhitespace(c) && !Character.isSpaceChar(c) && !Character.isISOControl(c))
                .forEach(out::appendCodePoint);
        return out.toString();
    }

    /**
     * Rewrites the whole set each time. A write failure is only logged; the in-memory set keeps
     * the new entry.
     */
    private void save() {
        YamlConfiguration data = new YamlConfiguration();
        data.set("rewarded", new ArrayList<>(rewarded));
        try {
            data.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Couldn't save data.yml: " + ex.getMessage());
        }
    }
}
